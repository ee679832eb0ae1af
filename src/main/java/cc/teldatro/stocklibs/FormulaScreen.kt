/*
 * Shows one formula's detail page: header facts, a price and purchase card, the latest hits with
 * live prices, stat-matrix batches and the first few history hits. Separate effects load the facts
 * and hits, the stat matrix and the history off the main thread. All three are keyed on brief.code
 * and a reload counter. The hit list drives both a one-time fresh-quote fetch and realtime
 * subscriptions, and both write into the shared live map that FormulaHitsContent reads. Buying
 * goes through runFormulaBuy, which fills pending. PayHost shows that order and, once it is paid,
 * bumps reload so every reload-keyed effect fetches again.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 公式详情：概况 + 购买 + 最新命中（实时价或限免提示）+ 统计矩阵 + 历史命中。 */
@Composable
fun FormulaScreen(nav: Nav, lang: String, brief: FormulaBrief) {
    val cs = MaterialTheme.colorScheme
    val colors = LocalStockColors.current
    val scope = rememberCoroutineScope()
    // Starts as the brief passed in from the list, so the header has content before the server
    // answers.
    var facts by remember { mutableStateOf(brief) }
    var hits by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    var previewLimited by remember { mutableStateOf(false) }
    var previewNotice by remember { mutableStateOf("") }
    var trading by remember { mutableStateOf(false) }
    var subscribed by remember { mutableStateOf(false) }
    // A key of the facts, matrix and history effects; the retry box and a completed payment bump
    // it to refetch all three.
    var reload by remember { mutableStateOf(0) }
    // Maps an upper-case market+symbol code to that stock's latest quote object. It is a
    // MutableState so the quote helpers can read and write it.
    val live = remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    var batches by remember { mutableStateOf<List<MxBatch>>(emptyList()) }
    var history by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val buyBusy = remember { mutableStateOf(false) }
    // Says which purchase is in flight, "license" or "track", so only the pressed button shows its
    // spinner.
    val spec = remember { mutableStateOf("license") }
    // Non-null while a pay order is open; PayHost shows it, and closing or paying sets it back to
    // null.
    val pending = remember { mutableStateOf<PayOrder?>(null) }

    // Facts and latest hits; the brief from the list shows until the server's facts arrive.
    LaunchedEffect(brief.code, lang, reload) {
        loading.value = true; failed = false
        val r = withContext(Dispatchers.IO) { Api.get("/api/app/formula?code=${brief.code}&lang=$lang") }
        // Counts only an HTTP success whose body has "ok": true. On failure the earlier hits and
        // flags are kept, and the retry box shows.
        val j = r.json?.takeIf { r.ok && it.optBoolean("ok") }
        if (j == null) failed = true else {
            j.optJSONObject("formula")?.let { o ->
                facts = briefFromMine(o, lang).let { b -> b.copy(code = b.code.ifEmpty { brief.code }, name = b.name.ifEmpty { brief.name }) }
            }
            // A new list re-keys the fresh-quote and subscription effects below.
            hits = items(j, "hits")
            previewLimited = j.optBoolean("preview_limited")
            previewNotice = j.optString("preview_notice")
            trading = j.optBoolean("trading")
            subscribed = j.optBoolean("subscribed")
        }
        loading.value = false
    }
    // Fresh quotes for the shown hits; pushes that arrived meanwhile win over them.
    LaunchedEffect(hits, previewLimited) {
        // A preview-limited page lists no hits, so there are no quotes to fetch.
        if (previewLimited || hits.isEmpty()) return@LaunchedEffect
        val fresh = withContext(Dispatchers.IO) { formulaScreenFreshQuotes(hits) }
        // Map plus keeps the right-hand value on duplicate keys, so a pushed quote already in live
        // wins over the fetched one for that code.
        live.value = fresh + live.value
    }
    // Pushed quotes of each shown hit, keyed like FormulaHitsContent reads them ("SH600000").
    DisposableEffect(hits, previewLimited) {
        // One subscription per hit. For example, market "sh" and symbol "600000" join the room
        // "room:quote:sh600000" and store into live under "SH600000".
        val offs = if (previewLimited) emptyList() else hits.map { h ->
            val code = (h.optString("market") + h.optString("symbol")).lowercase(Locale.ROOT)
            Rt.on("room:quote:$code") { d ->
                if (d.optString("k") == "q") live.value = live.value + (code.uppercase(Locale.ROOT) to d)
            }
        }
        // Its result is this effect's dispose step. A change to hits or previewLimited runs that
        // step before subscribing again.
        WatchDisposeEffect(offs, live)
    }
    LaunchedEffect(brief.code, reload) {
        // Each raw batch from the server is turned into an MxBatch for MxBatchTable. This load
        // runs apart from the facts load.
        batches = withContext(Dispatchers.IO) { formulaScreenStatMatrix(brief).map { mxBatchOf(it) } }
    }
    LaunchedEffect(brief.code, reload) {
        // Keeps every history hit returned; the card below shows only the first five.
        history = items(withContext(Dispatchers.IO) { formulaScreenHistoryHits(brief) })
    }
    // Signed out, buying goes to sign-in first.
    val buy: (String) -> Unit = { s ->
        if (!Api.loggedIn) { nav.toast(L.get("needLogin", lang)); nav.push(Page.Login) }
        else { spec.value = s; scope.launch { runFormulaBuy(facts, nav, buyBusy, spec, pending, lang) } }
    }

    val f = facts
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.fillMaxWidth().background(cs.surface).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Falls back to the code when the name is empty. A weight without fill lets the
                // badge sit right after a short name while a long name is cut with an ellipsis.
                Text(f.name.ifEmpty { f.code }, color = cs.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (f.isPlatform) {
                    Spacer(Modifier.width(8.dp))
                    Text(L.get("official", lang), color = cs.primary, fontSize = 11.sp)
                }
            }
            if (f.desc.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(f.desc, color = cs.onSurfaceVariant, fontSize = 13.sp, lineHeight = 19.sp)
            }
            Spacer(Modifier.height(4.dp))
            Text(listOf(f.code, f.author).filter { it.isNotEmpty() }.joinToString(" · "), color = cs.onSurfaceVariant, fontSize = 11.sp)
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth()) {
                KvCell(L.get("forwardRet", lang), fmtPct(f.forwardRet), Modifier.weight(1f), pctColor(f.forwardRet, colors))
                KvCell(L.get("trackDays", lang), f.trackDays.toString(), Modifier.weight(1f))
                KvCell(L.get("latestHits", lang), f.latestHitCount.toString(), Modifier.weight(1f))
                KvCell(L.get("subscribers", lang), f.subscriberCount.toString(), Modifier.weight(1f))
            }
        }
        // Price and purchase: a license, and tracking when it has a daily price.
        if (f.chargeMode == "points" || f.chargeMode == "cny" || f.trackingPointsPerDay > 0) {
            CardBox(Modifier.padding(top = 12.dp)) {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    // A "cny" price shows two decimals, so 9.9 gives "¥9.90". A "points" price
                    // gives "50 points" for 50. Any other mode reaches here only when tracking is
                    // priced, and shows as free.
                    val price = when (f.chargeMode) {
                        "cny" -> "¥" + String.format(Locale.ROOT, "%.2f", f.priceCny)
                        "points" -> "${f.licensePoints} " + L.get("points", lang)
                        else -> L.get("feFree", lang)
                    }
                    Text(price, color = cs.primary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    if (f.trackingPointsPerDay > 0) {
                        Spacer(Modifier.height(2.dp))
                        // The "{n}" placeholder takes the daily tracking points.
                        Text(L.get("trackPerDay", lang).replace("{n}", f.trackingPointsPerDay.toString()), color = cs.onSurfaceVariant, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(10.dp))
                    // Once subscribed, both buy buttons are hidden.
                    if (subscribed) Text(L.get("subscribed", lang), color = cs.primary, fontSize = 13.sp)
                    else Row(Modifier.fillMaxWidth()) {
                        // The license button shows only for the paid license modes.
                        if (f.chargeMode == "points" || f.chargeMode == "cny") {
                            StockLibsPrimaryButton(L.get("buyLicense", lang), onClick = { buy("license") }, modifier = Modifier.weight(1f),
                                enabled = !buyBusy.value, loading = buyBusy.value && spec.value == "license")
                        }
                        if (f.trackingPointsPerDay > 0) {
                            Spacer(Modifier.width(8.dp))
                            StockLibsPrimaryButton(L.get("buyTrack", lang), onClick = { buy("track") }, modifier = Modifier.weight(1f),
                                enabled = !buyBusy.value, loading = buyBusy.value && spec.value == "track")
                        }
                    }
                }
            }
        }
        SectionTitle(L.get("latestHits", lang))
        CardBox {
            when {
                // A failed load takes precedence over the preview card.
                failed -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reload++ }
                // The preview card carries the notice and the way to upgrade or sign in.
                previewLimited && !loading.value ->
                    FormulaPreviewCard(cs, previewNotice.ifEmpty { L.get("previewLimited", lang) }, nav, lang)
                else -> FormulaHitsContent(previewLimited, hits, loading, lang, cs, previewNotice, trading, nav, live)
            }
        }
        // The matrix section appears only when at least one batch loaded.
        if (batches.isNotEmpty()) {
            SectionTitle(L.get("statMatrix", lang))
            batches.forEach { b -> CardBox { MxBatchTable(nav, b, lang) } }
        }
        SectionTitle(L.get("historyHits", lang), action = {
            Text(L.get("viewAll", lang) + " ›", color = cs.primary, fontSize = 12.sp,
                modifier = Modifier.clickable { nav.openHistory(f.code, f.name) })
        })
        CardBox {
            // Only the first five hits are shown, with a divider before every row but the first.
            if (history.isEmpty()) StateBox(L.get("noHits", lang))
            else history.take(5).forEachIndexed { i, h -> if (i > 0) ThinDivider(); HistoryHitRow(h, lang) { nav.push(Page.Stock(h.optString("market"), h.optString("symbol"), h.optString("name"))) } }
        }
        Spacer(Modifier.height(28.dp))
    }
    // Paid: the facts reload, so subscribed and the full hits show.
    PayHost(lang, pending.value, onClose = { pending.value = null }, onPaid = { pending.value = null; reload++ })
}

/** One history hit: name, "date · code", close at the hit, and its pct. */
@Composable
internal fun HistoryHitRow(h: JSONObject, lang: String, onClick: () -> Unit) {
    // Empty parts are dropped, and the code is upper-cased, so "sh" + "600000" becomes "SH600000".
    QuoteRow(strOf(h, "name"), listOf(strOf(h, "date"), (h.optString("market") + h.optString("symbol")).uppercase(Locale.ROOT))
        .filter { it.isNotEmpty() }.joinToString(" · "), fmtNum(numOf(h, "close")), numOf(h, "pct"), lang, onClick = onClick)
}

/** One stat-matrix batch: its period, then each stock's return per hold (columns held minus dropped) and the totals. */
@Composable
private fun MxBatchTable(nav: Nav, b: MxBatch, lang: String) {
    val cs = MaterialTheme.colorScheme
    val colors = LocalStockColors.current
    // Cells, totals and dropped are keyed by column index into holds.
    val cols = b.holds.indices.filter { it !in b.dropped }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        // Falls back to "#runId" when the label is empty, and appends the version only when it is
        // positive; label "", runId 7, version 2 gives "#7 · v2".
        Text(b.label.ifEmpty { "#${b.runId}" } + (if (b.version > 0) " · v${b.version}" else ""),
            color = cs.onSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text("${b.start} ~ ${b.end} · ${L.get("mxEntry", lang)} ${b.entryDate} · ${L.get("mxCapital", lang)} ${fmtBig(b.capital, lang)}",
            color = cs.onSurfaceVariant, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth()) {
            // The 1.6 weight matches the name column in every row and in the totals row, so the
            // hold columns line up.
            Spacer(Modifier.weight(1.6f))
            cols.forEach { h ->
                Text(L.get("mxHold", lang).replace("{n}", b.holds[h].toString()), color = cs.onSurfaceVariant, fontSize = 11.sp,
                    textAlign = TextAlign.End, modifier = Modifier.weight(1f))
            }
        }
        b.rows.forEach { r ->
            ThinDivider()
            Row(Modifier.fillMaxWidth().clickable { nav.push(Page.Stock(r.market, r.symbol, r.name)) }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1.6f)) {
                    Text(r.name, color = cs.onSurface, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(r.market + r.symbol + " · " + fmtNum(r.entry), color = cs.onSurfaceVariant, fontSize = 10.sp)
                }
                cols.forEach { h ->
                    val c = r.cells[h]
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                        Text(fmtPct(c?.ret), color = pctColor(c?.ret, colors), fontSize = 12.sp)
                        // The exit price line appears only when the cell has one.
                        if (c?.exit != null) Text(fmtNum(c.exit), color = cs.onSurfaceVariant, fontSize = 10.sp)
                    }
                }
            }
        }
        ThinDivider()
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Text(L.get("mxTotal", lang), color = cs.onSurface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1.6f))
            cols.forEach { h ->
                val t = b.totals[h]
                Text(fmtPct(t), color = pctColor(t, colors), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End, modifier = Modifier.weight(1f))
            }
        }
    }
}
