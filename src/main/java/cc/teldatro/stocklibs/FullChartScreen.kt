/*
 * Shows a full-screen chart layer for one stock, with a period bar, a chart area and a side panel.
 * Quote and minute data load once per stock code. K-line bars load on demand per period into a map
 * cached by period, and formula marks load only on the day period. A realtime subscription writes
 * pushed quotes into liveQ, which overrides the fetched quote in the header and the side panel.
 * The zoom, panStart and cross states are shared with FullChartChart and ZoomLabel, and every
 * period change resets them.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

/** 全屏 K 线（横屏层）：周期切换、缩放 / 平移 / 十字光标、侧边盘口与关键数据，返回关闭。 */
@Composable
fun FullChartScreen(lang: String, market: String, symbol: String, name: String, onBack: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val sc = LocalStockColors.current
    // The lower-case market+symbol is used for requests and the quote room; "SH" and "600000" give
    // "sh600000".
    val code = "$market$symbol".lowercase(Locale.ROOT)
    // The layer opens on the intraday view.
    val period = remember { mutableStateOf("minute") }
    val minute = remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on code, so switching stocks drops the cached bars of the previous one.
    val bars = remember(code) { mutableStateOf<Map<String, List<Candle>>>(emptyMap()) }
    val quote = remember { mutableStateOf<JSONObject?>(null) }
    val liveQ = remember { mutableStateOf<JSONObject?>(null) }
    val zoom = remember { mutableStateOf(1f) }
    val panStart = remember { mutableStateOf(0f) }
    val cross = remember { mutableStateOf<Offset?>(null) }
    val marks = remember { mutableStateOf<List<FormulaMark>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }

    // Quote and minute data on open.
    LaunchedEffect(code) {
        loading.value = true
        val (qr, mins) = withContext(Dispatchers.IO) { fetchQuotes(code) }
        // A failed response leaves null, so the header shows "—" until a pushed quote arrives.
        quote.value = qr.json?.takeIf { qr.ok }
        minute.value = mins.json?.takeIf { mins.ok }
        loading.value = false
    }
    // K-line bars, once per period (a failed, empty load is not kept); a new period starts unzoomed.
    LaunchedEffect(code, period.value) {
        // The reset runs before the early return, so switching to minute or to a cached period
        // also starts unzoomed.
        zoom.value = 1f; panStart.value = 0f; cross.value = null
        // Minute uses the minute data loaded on open, and a cached period needs no request.
        if (period.value == "minute" || bars.value.containsKey(period.value)) return@LaunchedEffect
        loading.value = true
        // The period is captured before the load so the result is stored under the period that was
        // asked for.
        val p = period.value
        // finally also ends loading when a period switch cancels this load.
        try {
            val data = withContext(Dispatchers.IO) { loadCandles(code, period) }
            if (data.isNotEmpty()) bars.value = bars.value + (p to data)
        } finally { loading.value = false }
    }
    // Formula marks on the day period only.
    LaunchedEffect(code, period.value, lang) {
        // Leaving the day period clears the marks so they never draw on another period.
        if (period.value != "day") { marks.value = emptyList(); return@LaunchedEffect }
        val r = withContext(Dispatchers.IO) { formulaMarks(market, symbol, lang) }
        // A failed request gives no marks rather than keeping old ones.
        marks.value = if (r.ok) parseFormulaMarks(r.json) else emptyList()
    }
    // Pushed quotes replace the fetched one in the header and the side panel.
    DisposableEffect(code) {
        val off = Rt.on("room:quote:$code") { d -> if (d.optString("k") == "q") liveQ.value = d }
        // Its result is the dispose step; a change of code runs it before subscribing to the new
        // room.
        FullChartDispose(off)
    }

    // A pushed quote wins over the fetched one once one has arrived.
    val q = liveQ.value ?: quote.value
    val pct = numOf(q, "pct")
    Column(Modifier.fillMaxSize().background(cs.background)) {
        Row(Modifier.fillMaxWidth().background(cs.surface).padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹ " + L.get("back", lang), color = cs.primary, fontSize = 14.sp,
                modifier = Modifier.clickable { onBack() }.padding(horizontal = 10.dp, vertical = 6.dp))
            // Uses the quote's name, or the passed name when the quote has none or it is empty.
            Text(q?.optString("name")?.ifEmpty { null } ?: name, color = cs.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.width(6.dp))
            Text(market.uppercase(Locale.ROOT) + symbol, color = sc.brand, fontSize = 10.5.sp)
            Spacer(Modifier.width(12.dp))
            // The last price takes the colour of its percent change.
            Text(fmtNum(numOf(q, "last")), color = pctColor(pct, sc), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(6.dp))
            Text(fmtPct(pct), color = pctColor(pct, sc), fontSize = 12.sp)
        }
        SegBar(
            listOf("minute" to L.get("intraday", lang), "day" to L.get("dayK", lang), "week" to L.get("weekK", lang), "month" to L.get("monthK", lang)),
            period.value, { period.value = it },
        ) { ZoomLabel(cs, zoom, panStart) }
        Row(Modifier.fillMaxWidth().weight(1f)) {
            // FullChartChart returns a function that is called at once with the chart's modifier.
            FullChartChart(period, minute, bars, q, market, symbol, name, q, lang, cs, zoom, panStart, cross, marks, loading)(
                Modifier.weight(1f).fillMaxHeight(),
            )
            // The side panel is a fixed 200 dp wide; the chart takes the rest of the row.
            FullChartSide(Modifier.width(200.dp).fillMaxHeight(), q, lang, cs, sc)
        }
    }
}
