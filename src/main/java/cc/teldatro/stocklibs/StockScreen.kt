/*
 * Renders a detail screen for one stock: a header with price, change and OHLC, a period-switching
 * chart, order-book depth, a key-data grid and announcements. Separate LaunchedEffects fetch the
 * quote and minute data, K-line bars per period, formula marks, watchlist membership and
 * announcements on the IO dispatcher, and write them into remembered state. A DisposableEffect
 * subscribes to pushed quotes; these take over from the fetched quote in liveQ and are folded into
 * the intraday points by upsertMinute. A gap in those points bumps minuteRepair, which restarts
 * the minute polling loop so it fetches at once. Private helpers draw each depth row and turn JSON
 * arrays into candles and chart points.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Price, change and percent are derived again on every recomposition, from liveQ when present and
 * otherwise from the fetched quote. The body shows a loading box while there is no quote yet, a
 * retry box when the fetch produced none, and the full page otherwise.
 */
@Composable
fun StockScreen(
    nav: Nav,
    lang: String,
    market: String,
    symbol: String,
    nameHint: String,
) {
    val cs = MaterialTheme.colorScheme
    val sc = LocalStockColors.current
    // For example, market "SH" and symbol "600000" give "sh600000". This key restarts the effects
    // and names the push room, and the formula-marks effect splits it back with take(2) and
    // drop(2).
    val code = "$market$symbol".lowercase(Locale.ROOT)

    var quote by remember { mutableStateOf<JSONObject?>(null) }
    var minute by remember { mutableStateOf<JSONObject?>(null) }
    // This is kept as a State object, and not only a delegate, so the same state can be handed to
    // StockPeriodChart below; the same holds for the other *State values here.
    val formulaMarksState = remember { mutableStateOf<List<FormulaMark>>(emptyList()) }
    var formulaMarks by formulaMarksState
    // preClose anchors the intraday chart before any points arrive.
    val preCloseState = remember { mutableStateOf<Double?>(null) }
    var preClose by preCloseState
    val minutePtsState = remember { mutableStateOf<List<ChartPoint>>(emptyList()) }
    var minutePts by minutePtsState
    // This is a counter, not a flag: each increment restarts the minute polling effect, which then
    // fetches immediately while the intraday view is selected.
    var minuteRepair by remember { mutableStateOf(0) }
    // Only this value is remembered with code as a key, so a new code starts with an empty bar
    // cache. The other remembered values keep their contents until their effects overwrite them.
    var bars by remember(code) { mutableStateOf<Map<String, List<Candle>>>(emptyMap()) }
    // This starts on the intraday view; K-line bars and formula marks are only fetched once
    // another period is chosen.
    val periodState = remember { mutableStateOf("minute") }
    var period by periodState
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    val inWatchState = remember { mutableStateOf(false) }
    var inWatch by inWatchState
    // While this is false, the watchlist toggle in the tab bar is not shown.
    val watchKnownState = remember { mutableStateOf(false) }
    var watchKnown by watchKnownState
    // The retry button increments this, restarting the quote, watchlist and announcement effects.
    var reloadCount by remember { mutableStateOf(0) }
    var anns by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // This holds the latest pushed quote. Once set, it takes precedence over quote for every
    // displayed field.
    var liveQ by remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()

    // Quote and minute data: fetched on open and again on retry.
    LaunchedEffect(code, reloadCount) {
        // Both flags are reset on each run, so a retry after a failure shows the loading box
        // again.
        loading = true; failed = false
        // The quote and the minute data come back from a single IO call as a pair of responses.
        val (qr, mins) = withContext(Dispatchers.IO) { fetchQuotes(code) }
        // A response that is not ok yields null even when it carries a JSON body.
        quote = qr.json?.takeIf { qr.ok }
        minute = mins.json?.takeIf { mins.ok }
        if (quote == null) { failed = true }
        loading = false
    }
    // Seed preClose and the intraday points from the minute response.
    LaunchedEffect(minute) {
        minute?.let { m ->
            preClose = m.numOf("preClose") ?: preClose
            // This replaces the whole list, including any pushed ticks folded in before the
            // response arrived.
            minutePts = parsePoints(m.optJSONArray("points"))
        }
    }
    // Fold each pushed quote into the intraday line at its HH:MM. No points yet, or a gap of
    // more than 3 minutes, requests a refetch of the minute data.
    LaunchedEffect(liveQ) {
        val l = liveQ ?: return@LaunchedEffect
        val asof = l.optString("asof")
        // This takes characters 11 through 15, the HH:MM after a ten-character date and a
        // separator. A shorter asof gives "", which the regex check below rejects.
        val hm = if (asof.length >= 16) asof.substring(11, 16) else ""
        // A pushed quote without a last price is dropped entirely and adds no point.
        val last = l.numOf("last") ?: return@LaunchedEffect
        if (!hm.matches(Regex("""^\d{2}:\d{2}$"""))) return@LaunchedEffect
        // This is the number of minutes from the last point to this tick; for example, last point
        // "10:02" and tick "10:07" give 607 − 602 = 5, which is over 3. Unparseable times count as
        // 0, and an empty list gives a gap of 0, but the emptiness check still triggers a repair.
        val gap = (minutePts.lastOrNull()?.t)?.let { (hmToMin(hm) ?: 0) - (hmToMin(it) ?: 0) } ?: 0
        if (minutePts.isEmpty() || gap > 3) minuteRepair++
        val vol = l.numOf("volume") ?: 0.0
        // The tick is still upserted when a repair was requested, leaving a hole until the
        // refetched list replaces it.
        minutePts = upsertMinute(minutePts, hm, last, vol)
    }
    // Minute refetch: at once when a repair is pending, then every minute while the
    // intraday view is selected.
    LaunchedEffect(code, period, minuteRepair) {
        // On the first run minuteRepair is 0, so nothing is fetched here; the initial minute data
        // comes from the quote effect.
        if (minuteRepair > 0 && period == "minute") {
            pullMinute(code) { m ->
                preClose = m.numOf("preClose") ?: preClose
                minutePts = parsePoints(m.optJSONArray("points"))
            }
        }
        // A change of code, period or minuteRepair cancels this delay and the loop, restarting the
        // 60-second timer. While another period is selected, the loop keeps running but skips the
        // fetch.
        delay(60_000)
        while (true) {
            if (period == "minute") {
                pullMinute(code) { m ->
                    preClose = m.numOf("preClose") ?: preClose
                    minutePts = parsePoints(m.optJSONArray("points"))
                }
            }
            delay(60_000)
        }
    }
    // Fetch K-line bars lazily, once per selected period.
    LaunchedEffect(code, period) {
        // Bars are cached per period of this code, so switching back to a period that was already
        // loaded does not refetch. An empty answer (a failed request) is not kept.
        if (period == "minute" || bars.containsKey(period)) return@LaunchedEffect
        val data = withContext(Dispatchers.IO) { loadCandles(code, periodState) }
        // A period change cancels this effect during the fetch, so the key written here is always
        // the period the fetch started for. Adding to the map builds a new map, which updates the
        // state.
        if (data.isNotEmpty()) bars = bars + (period to data)
    }

    // Formula marks for the daily view only.
    LaunchedEffect(code, period, lang) {
        // Leaving the daily view clears the marks, so they never show on other periods.
        if (period != "day") { formulaMarks = emptyList(); return@LaunchedEffect }
        // For example, "sh600000" yields market "SH" and symbol "600000".
        val mk = code.take(2).uppercase(Locale.ROOT); val sym = code.drop(2)
        val r = withContext(Dispatchers.IO) { formulaMarks(mk, sym, lang) }
        // A failed response also clears the marks instead of keeping the old ones.
        formulaMarks = if (r.ok) parseFormulaMarks(r.json) else emptyList()
    }

    LaunchedEffect(code, reloadCount) {
        val r = withContext(Dispatchers.IO) { loadWatchlist() }
        // A 401 status or a NEED_LOGIN error hides the toggle. Any other response marks membership
        // as known, and with no items array it counts as not in the watchlist.
        if (r.status == 401 || r.json?.optString("error") == "NEED_LOGIN") { watchKnown = false; inWatch = false; return@LaunchedEffect }
        val arr = r.json?.optJSONArray("items")
        // Items match on market and symbol exactly as passed to this screen, not on the lowercased
        // code.
        inWatch = (0 until (arr?.length() ?: 0)).any {
            val o = arr!!.optJSONObject(it); o?.optString("market") == market && o?.optString("symbol") == symbol
        }
        watchKnown = true
    }

    LaunchedEffect(code, reloadCount) {
        // The list is replaced on every run, including after a retry.
        anns = withContext(Dispatchers.IO) { loadAnnouncements(code, lang) }
    }

    val quoteObj = quote
    val q = liveQ ?: quoteObj
    // When prev_close is missing, "pre" is used instead.
    val prevClose = q?.numOf("prev_close") ?: q?.numOf("pre")
    val bidPrice = q?.optJSONArray("bids")?.optJSONObject(0)?.numOf("price")
    val askPrice = q?.optJSONArray("asks")?.optJSONObject(0)?.numOf("price")
    // Without a last price, the bid/ask midpoint (auction) stands in.
    var priceNum: Double? = if (bidPrice != null && bidPrice > 0 && askPrice != null && askPrice > 0) {
        (bidPrice + askPrice) / 2
    } else if (bidPrice == null || bidPrice <= 0) {
        // If only the ask is positive, the ask is used; if neither side is positive, the result is
        // null. A bid of 10.00 and an ask of 10.04 give a midpoint of 10.02.
        askPrice?.takeIf { it > 0 }
    } else {
        // This branch is reached when the bid is positive but the ask is missing or not positive.
        bidPrice
    }
    val lastPrice = q?.numOf("last")
    // This is true only when there is no last price and a price was derived from the order book;
    // priceNum is then non-null.
    val auctionPrice = lastPrice == null && priceNum != null
    if (lastPrice != null) {
        priceNum = lastPrice
    }
    var pctNum = q?.numOf("pct")
    // For example, a midpoint of 10.20 against a previous close of 10.00 gives pct 2.0 and change
    // 0.20. When a last price exists but the quote has no pct or change, those values stay null.
    if (pctNum == null && auctionPrice && prevClose != null && prevClose > 0) pctNum = (priceNum!! / prevClose - 1) * 100
    var changeNum = q?.numOf("change")
    if (changeNum == null) changeNum = if (auctionPrice && prevClose != null && prevClose > 0) priceNum!! - prevClose else null

    // The name falls back to nameHint when the quote is missing or its name is empty.
    val shownName = quoteObj?.optString("name")?.ifEmpty { nameHint } ?: nameHint

    // Pushed quotes for this code replace the fetched quote while they arrive.
    DisposableEffect(code) {
        // Only messages whose "k" is "q" count as quotes; any other message on the room is
        // ignored.
        val off = Rt.on("room:quote:$code") { d ->
            if (d.optString("k") == "q") liveQ = d
        }
        // The handle from Rt.on becomes the effect's result. Compose disposes it when code
        // changes, before subscribing to the new room, or when the screen leaves composition.
        OffOnDispose(off)
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The loading box needs both a running fetch and no quote; a reload that keeps an earlier
        // quote does not blank the page.
        if (loading && quoteObj == null) {
            Box(Modifier.fillMaxWidth().height(240.dp), contentAlignment = Alignment.Center) {
                LoadingBox(L.get("loading", lang))
            }
        } else if (quoteObj == null) {
            // Retrying increments reloadCount, which reruns the quote, watchlist and announcement
            // effects together.
            StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reloadCount++ }
        } else {
        // This is the same source as q, but non-null inside this branch.
        val qq = liveQ ?: quoteObj
        // Header
        Column(Modifier.fillMaxWidth().background(cs.surface).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(shownName, color = pctColor(pctNum, sc), fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(7.dp))
                Text("${market.uppercase(Locale.ROOT)}$symbol", color = sc.brand, fontSize = 10.5.sp, maxLines = 1)
                if (auctionPrice) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        L.get("auctionTag", lang),
                        color = sc.brand,
                        fontSize = 10.sp,
                        modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(sc.brand.copy(alpha = 0.16f)).padding(horizontal = 5.dp, vertical = 1.dp),
                    )
                }
                // ⤢ full-screen chart and ☆ watchlist toggle at the end of the name row.
                Spacer(Modifier.weight(1f))
                // WatchRow returns a composable lambda that is invoked at once. It receives the
                // same watchKnown and inWatch state objects that the tab-bar toggle below reads.
                WatchRow(cs, nav, market, symbol, shownName, lang, scope, watchKnownState, inWatchState)()
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(fmtNum(priceNum), color = pctColor(pctNum, sc), fontSize = 30.sp, fontWeight = FontWeight.Bold)
                FlashDelta(priceNum, { "%.2f".format(it) }, Modifier.padding(start = 6.dp, bottom = 10.dp))
                Spacer(Modifier.width(10.dp))
                Text("${fmtSigned(changeNum)}  ${fmtPct(pctNum)}", color = pctColor(pctNum, sc), fontSize = 14.sp, modifier = Modifier.padding(bottom = 4.dp))
                // Live tag while pushed quotes are arriving.
                if (liveQ != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        L.get("liveTag", lang),
                        color = cs.primary,
                        fontSize = 10.sp,
                        modifier = Modifier.padding(bottom = 7.dp).clip(RoundedCornerShape(4.dp)).background(cs.primary.copy(alpha = 0.16f)).padding(horizontal = 5.dp, vertical = 1.dp),
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // Compact OHLC strip
            Row(Modifier.fillMaxWidth()) {
                listOf(
                    L.get("open", lang) to fmtNum(qq.numOf("open")),
                    L.get("high", lang) to fmtNum(qq.numOf("high")),
                    L.get("low", lang) to fmtNum(qq.numOf("low")),
                    L.get("pre", lang) to fmtNum(prevClose),
                ).forEach { (k, v) ->
                    Column(Modifier.weight(1f)) {
                        Text(k, color = cs.onSurfaceVariant, fontSize = 11.sp)
                        Text(v, color = cs.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
            // Data time (asof) and trade state; "break" is shown as closed.
            val asof = qq.optString("asof"); val tstate = qq.optString("trade_state")
            if (asof.isNotEmpty() || tstate.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Trade states other than "break" are shown as their raw string.
                val stateLabel = if (tstate == "break") L.get("closed", lang) else tstate
                Text(
                    (if (asof.isNotEmpty()) "${L.get("dataTime", lang)} $asof" else "") + (if (tstate.isNotEmpty()) " · $stateLabel" else ""),
                    color = cs.onSurfaceVariant, fontSize = 11.sp,
                )
            }
        }

        // Chart period tabs, with the watchlist toggle at the end
        SegBar(
            listOf(
                "minute" to L.get("intraday", lang),
                "day" to L.get("dayK", lang),
                "week" to L.get("weekK", lang),
                "month" to L.get("monthK", lang),
            ),
            period,
            { period = it },
        ) {
            if (watchKnown) {
                Text(
                    L.get(if (inWatch) "unwatch" else "watch", lang),
                    color = cs.primary,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable {
                        // The request runs in the screen's remembered scope, so it continues after
                        // the click handler returns.
                        scope.launch {
                            val r = withContext(Dispatchers.IO) { watchToggle(market, symbol, shownName) }
                            // The flag changes only on success and follows the server's "added".
                            if (r.ok) inWatch = r.json?.optBoolean("added") == true
                        }
                    }.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }

        // candles is null on the intraday view, and the chart gets an empty list while a period's
        // bars are still loading or failed.
        val candles = if (period == "minute") null else bars[period]
        // Tap the chart to open the full-screen chart.
        Box(Modifier.fillMaxWidth().clickable { nav.openChart(market, symbol, shownName) }, contentAlignment = Alignment.BottomEnd) {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Intraday with the previous close, or the period's K-lines (formula marks on day).
                StockPeriodChart(prevClose, market, symbol, shownName, qq, candles ?: emptyList(), lang,
                    periodState, minutePtsState, preCloseState, formulaMarksState)(this)
            }
            Text("${L.get("chartFull", lang)} ⤢", color = cs.onSurfaceVariant, fontSize = 10.sp,
                modifier = Modifier.padding(end = 10.dp, bottom = 4.dp))
        }

        // Order book depth. Rows carry a volume bar scaled to the largest level; a quote that
        // reports depth_levels == 0 gets a notice card instead.
        val bids = qq.optJSONArray("bids"); val asks = qq.optJSONArray("asks")
        // With both sides empty, the card appears only when depth_levels is explicitly 0. A
        // missing key defaults to 1, so the whole section is hidden.
        if ((bids?.length() ?: 0) <= 0 && (asks?.length() ?: 0) <= 0) {
            if (qq.optInt("depth_levels", 1) == 0) {
                SectionTitle(L.get("depth", lang))
                CardBox {
                    with(StockNoDepthNote(lang, cs)) { Content() }
                }
            }
        } else {
            // The maximum is taken across both sides so that ask and bid bars share one scale;
            // levels of 500 and 2000 give bars of 0.25 and 1.0.
            var maxVol = 0.0
            for (arr in listOf(asks, bids)) {
                for (i in 0 until (arr?.length() ?: 0)) {
                    val v = arr?.optJSONObject(i)?.numOf("volume") ?: 0.0
                    if (v > maxVol) maxVol = v
                }
            }
            SectionTitle(L.get("depth", lang))
            CardBox {
                asks?.let { arr ->
                    for (i in arr.length() - 1 downTo 0) { // sells high → low near the spread
                        DepthRow(arr.optJSONObject(i), L.get("sell", lang), sc.down, sc, lang, maxVol, prevClose)
                    }
                }
                // The price row between the stacks needs levels on both sides.
                if ((bids?.length() ?: 0) > 0 && (asks?.length() ?: 0) > 0) {
                    ThinDivider()
                    // Current price between the ask and bid stacks
                    val last = priceNum; val change = changeNum; val pct = pctNum
                    // The 1e-9 tolerance treats prices equal to the previous close, up to
                    // floating-point error, as unchanged.
                    val lastColor = if (last != null && prevClose != null && prevClose > 0) {
                        when {
                            last > prevClose + 1e-9 -> sc.up
                            last < prevClose - 1e-9 -> sc.down
                            else -> cs.onSurface
                        }
                    } else cs.onSurface
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.Bottom) {
                        Text(fmtNum(last), color = lastColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        val delta = buildString {
                            // Only a positive value gets an explicit "+"; a negative value keeps
                            // its own sign and zero prints "0.00".
                            if (change != null) append((if (change > 0) "+" else "") + "%.2f".format(change))
                            if (pct != null) {
                                if (isNotEmpty()) append("  ")
                                append((if (pct > 0) "+" else "") + "%.2f".format(pct) + "%")
                            }
                        }
                        Text(delta, color = lastColor, fontSize = 12.sp, modifier = Modifier.padding(bottom = 2.dp))
                        Spacer(Modifier.weight(1f))
                    }
                    ThinDivider()
                }
                bids?.let { arr ->
                    for (i in 0 until arr.length()) {
                        DepthRow(arr.optJSONObject(i), L.get("buy", lang), sc.up, sc, lang, maxVol, prevClose)
                    }
                }
            }
        }

        // Key data grid
        SectionTitle(L.get("keyData", lang))
        CardBox {
            Row(Modifier.fillMaxWidth()) {
                KvCell(L.get("amount", lang), fmtBig(qq.numOf("amount"), lang), Modifier.weight(1f))
                KvCell(L.get("volume", lang), fmtBig(qq.numOf("volume"), lang), Modifier.weight(1f))
            }
            ThinDivider()
            Row(Modifier.fillMaxWidth()) {
                val amp = run {
                    val h = qq.numOf("high"); val l = qq.numOf("low"); val pc = qq.numOf("prev_close")
                    // Amplitude is (high − low) / prev_close × 100; for example, high 10.5, low
                    // 9.9 and prev_close 10 give "6.00%". Unlike prevClose above, this does not
                    // fall back to "pre".
                    if (h != null && l != null && pc != null && pc > 0) "%.2f%%".format((h - l) / pc * 100) else "—"
                }
                val vol = qq.numOf("volume"); val amt = qq.numOf("amount")
                KvCell(L.get("amp", lang), amp, Modifier.weight(1f))
                // The average is amount / volume; for example, 1,020,000 / 100,000 gives "10.20".
                KvCell(L.get("avg", lang), if (amt != null && vol != null && vol > 0) "%.2f".format(amt / vol) else "—", Modifier.weight(1f))
            }
        }

        // Company announcements; the section hides when there are none. Tap opens the detail page.
        if (anns.isNotEmpty()) {
            SectionTitle(L.get("annTitle", lang))
            CardBox {
                anns.forEachIndexed { i, a ->
                    if (i > 0) ThinDivider()
                    // IDs are normalised to one prefix: "123" becomes "ann:123", and "ann:123" is
                    // left unchanged.
                    val annId = a.optString("id").let { if (it.startsWith("ann:")) it else "ann:$it" }
                    Column(
                        Modifier.fillMaxWidth()
                            .clickable { nav.push(Page.Ann(annId, code, a.optString("title"), shownName)) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                    ) {
                        Text(a.optString("title"), color = cs.onSurface, fontSize = 14.sp,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.height(4.dp))
                        // The date comes first, followed by " · type" only when a type is present.
                        val meta = a.optString("date") + (a.optString("type").takeIf { it.isNotEmpty() }?.let { " · $it" } ?: "")
                        Text(meta, color = cs.onSurfaceVariant, fontSize = 11.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(28.dp))
        }
    }
}

/** Fetches /api/quotes/minute and applies the response only when it is ok. */
private suspend fun pullMinute(code: String, apply: (JSONObject) -> Unit) {
    val r = withContext(Dispatchers.IO) { Api.get("/api/quotes/minute?code=$code") }
    // When the response is not ok or has no JSON, apply is not called and the caller's state is
    // left untouched.
    r.json?.takeIf { r.ok }?.let(apply)
}

/** Upserts a tick at minute [time]: replaces the last point of the same minute, appends a newer
 *  minute (keeping the last 241 points) and ignores an older one. */
private fun upsertMinute(cur: List<ChartPoint>, time: String, last: Double, vol: Double): List<ChartPoint> {
    if (cur.isEmpty()) return listOf(ChartPoint(time, last, vol))
    val tail = cur.last()
    // A new list is built instead of mutating cur, so assigning it to the state is seen as a
    // change.
    if (tail.t == time) return cur.toMutableList().also { it[it.size - 1] = ChartPoint(time, last, vol) }
    // Comparing zero-padded HH:MM strings orders them by time, so "09:59" < "10:00". takeLast
    // keeps the 241 most recent points.
    if (time > tail.t) return (cur + ChartPoint(time, last, vol)).takeLast(241)
    return cur
}

private fun hmToMin(s: String): Int? {
    // A one- or two-digit hour is accepted: "9:05" gives 545 and "10:07" gives 607. Any other
    // shape returns null.
    val g = Regex("""^(\d{1,2}):(\d{2})$""").find(s.trim()) ?: return null
    return g.groupValues[1].toInt() * 60 + g.groupValues[2].toInt()
}

/** One depth level: side-tinted volume bar behind the row, level label, price coloured against
 *  prevClose, and the volume in lots (volume / 100). */
@Composable
private fun DepthRow(
    level: JSONObject?, label: String, barColor: Color,
    sc: StockColors, lang: String, maxVol: Double = 0.0, prevClose: Double? = null,
) {
    if (level == null) return
    val cs = MaterialTheme.colorScheme
    val vol = level.numOf("volume") ?: 0.0
    val price = level.numOf("price")
    // For example, a volume of 500 against a maximum of 2000 gives 0.25; the clamp keeps the bar
    // within the row.
    val frac = if (maxVol > 0) (vol / maxVol).coerceIn(0.0, 1.0).toFloat() else 0f
    val priceColor = when {
        price == null || prevClose == null || prevClose <= 0 -> cs.onSurface
        price > prevClose + 1e-9 -> sc.up
        price < prevClose - 1e-9 -> sc.down
        else -> cs.onSurface
    }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Row(
        Modifier.fillMaxWidth().drawBehind {
            // Bar grows from the start edge (the right edge in RTL).
            if (frac > 0f) {
                val w = size.width * frac
                // In RTL layouts the bar starts at size.width − w, so it still grows from the
                // start edge.
                val x = if (rtl) size.width - w else 0f
                drawRect(barColor.copy(alpha = 0.24f), Offset(x, 0f), Size(w, size.height))
            }
        }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is followed by the level number, which is 0 when "level" is missing.
        Text("$label${level.optInt("level")}", color = cs.onSurfaceVariant, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        Text(fmtNum(price), color = priceColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(18.dp))
        // toLong truncates and the division drops remainders, so 12,345 shares show as "123",
        // grouped by the default locale.
        Text("%,d".format(vol.toLong() / 100), color = cs.onSurfaceVariant, fontSize = 13.sp,
            textAlign = TextAlign.End, modifier = Modifier.width(72.dp))
    }
}

/**
 * Entries that are not objects are skipped. A missing "d" becomes "", and missing numbers become
 * NaN, since optDouble returns NaN for absent keys.
 */
fun parseCandles(arr: JSONArray?): List<Candle> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        Candle(o.optString("d"), o.optDouble("o"), o.optDouble("h"), o.optDouble("l"), o.optDouble("c"), o.optDouble("v"))
    }
}

/**
 * This follows the same rules as parseCandles: non-object entries are dropped, a missing "t"
 * becomes "", and a missing price or volume becomes NaN.
 */
fun parsePoints(arr: JSONArray?): List<ChartPoint> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        ChartPoint(o.optString("t"), o.optDouble("p"), o.optDouble("v"))
    }
}
