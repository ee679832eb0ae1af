/*
 * Shows one sector's detail page: a summary header, a candle chart with a day/week/month switch,
 * and the sector's member stocks. One effect loads the summary, stats and members for the code and
 * language. A second effect loads candles for the chosen period into a map that acts as a
 * per-period cache. Both effects share the retry counter, so the error view's retry button reruns
 * both. Tapping a member pushes that stock's page onto nav.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 板块详情：header KPI + K线图 + 成分股。 */
@Composable
fun SectorScreen(nav: Nav, lang: String, code: String, nameHint: String) {
    val pal = MaterialTheme.colorScheme
    val colors = LocalStockColors.current
    var sector by remember { mutableStateOf<JSONObject?>(null) }
    var stats by remember { mutableStateOf<JSONObject?>(null) }
    var members by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Keyed on code, so opening another sector starts with an empty cache and never shows the
    // previous sector's candles. The other states have no key and keep their values until the
    // effects overwrite them.
    var bars by remember(code) { mutableStateOf<Map<String, List<Candle>>>(emptyMap()) }
    var period by remember { mutableStateOf("day") }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Only changes to this value matter: each increment reruns both effects that list it as a key.
    var retry by remember { mutableStateOf(0) }

    // Reruns whenever code, lang or retry changes. The request runs on the IO dispatcher so the UI
    // thread never blocks on the network.
    LaunchedEffect(code, lang, retry) {
        loading = true
        failed = false
        val data = withContext(Dispatchers.IO) {
            Api.get("/api/sector?code=$code&lang=$lang")
        }.json
        sector = data?.optJSONObject("sector")
        stats = data?.optJSONObject("stats")
        members = items(data, "members")
        // A missing response or a response without a "sector" object both leave sector null, and
        // that drives the error branch below.
        failed = sector == null
        loading = false
    }
    LaunchedEffect(code, period, retry) {
        // Each period's candles are fetched once and then reused. Switching back to a period
        // already loaded makes no request; an empty answer (a failed request) is not kept, so
        // reselecting the period or retrying fetches it again.
        if (bars.containsKey(period)) return@LaunchedEffect
        val b = withContext(Dispatchers.IO) {
            // Requests at most 120 candles for the selected period.
            parseCandles(Api.get("/api/sectors/bars?code=$code&period=$period&limit=120").json?.optJSONArray("bars"))
        }
        if (b.isNotEmpty()) bars = bars + (period to b)
    }

    Column(Modifier.fillMaxSize()) {
        val s = sector
        // The order of cases matters. The spinner shows only while loading with nothing to
        // display. Once loading ends with no sector, the retry view shows. Any sector already
        // loaded stays on screen while a retry or a language change reloads.
        when {
            loading && s == null -> Box(Modifier.fillMaxSize()) { LoadingBox(L.get("loading", lang)) }
            s == null -> Box(Modifier.fillMaxSize()) { StateBox(L.get("loadFail", lang), L.get("retry", lang)) { retry++ } }
            else -> {
                val pct = s.numOf("pct")
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    Column(Modifier.fillMaxWidth().background(pal.surface).padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // optString returns an empty string for a missing key, so the name
                            // passed in by the caller fills in until the response carries one.
                            Text(s.optString("name").ifEmpty { nameHint }, color = pal.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.width(8.dp))
                            Text(s.optString("code"), color = pal.onSurfaceVariant, fontSize = 11.sp)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(fmtPct(pct), color = pctColor(pct, colors), fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth()) {
                            KvCell(L.get("memberCount", lang), s.optInt("member_count").toString(), Modifier.weight(1f))
                            KvCell(L.get("amount", lang), fmtBig(s.numOf("amount"), lang), Modifier.weight(1f))
                            // A missing or empty date shows as a dash instead of a blank cell.
                            KvCell(L.get("lastDate", lang), s.optString("last_date").ifEmpty { "—" }, Modifier.weight(1f))
                        }
                        // The second KPI row appears only when the response held a "stats" object.
                        stats?.let { st ->
                            Spacer(Modifier.height(6.dp))
                            Row(Modifier.fillMaxWidth()) {
                                KvCell(L.get("upCount", lang), st.optInt("up").toString(), Modifier.weight(1f), colors.up)
                                KvCell(L.get("downCount", lang), st.optInt("down").toString(), Modifier.weight(1f), colors.down)
                                KvCell(L.get("avgPct", lang), fmtPct(st.numOf("avg_pct")), Modifier.weight(1f))
                            }
                        }
                    }
                    // Selecting a segment sets period, which reruns the candle effect and fetches
                    // that period only if it is not cached yet.
                    SegBar(
                        listOf("day" to L.get("dayK", lang), "week" to L.get("weekK", lang), "month" to L.get("monthK", lang)),
                        period, { period = it },
                    )
                    // This stays null until the selected period's candles have arrived.
                    StockChart(bars[period], lang = lang)
                    if (members.isNotEmpty()) {
                        SectionTitle(L.get("members", lang))
                        CardBox {
                            members.forEachIndexed { i, m ->
                                if (i > 0) ThinDivider()
                                QuoteRow(
                                    name = m.optString("name"),
                                    codeText = m.optString("market") + m.optString("symbol"),
                                    price = fmtNum(m.numOf("close")),
                                    pct = m.numOf("pct"),
                                    lang = lang,
                                    tag = if (m.optInt("margin") == 1) "R" else null,
                                    onClick = {
                                        nav.push(Page.Stock(m.optString("market"), m.optString("symbol"), m.optString("name")))
                                    },
                                )
                            }
                        }
                    }
                    // Leaves room at the bottom so the last member row is not flush with the
                    // screen edge.
                    Spacer(Modifier.height(28.dp))
                }
            }
        }
    }
}
