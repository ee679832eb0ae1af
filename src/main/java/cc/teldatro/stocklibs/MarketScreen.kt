package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 市场 tab：按范围（全部 / 指数 / 板块 / 各市场）列出行情榜与涨跌家数，点击进入个股或板块详情。 */
@Composable
fun MarketScreen(nav: Nav, lang: String) {
    // 市场榜显示行数取结构配置
    val size = LocalAppConf.current.sizeMarket
    val colors = LocalStockColors.current
    val scope = remember { mutableStateOf("") }
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val stats = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(lang, scope.value, reload.value) {
        loading.value = true; failed.value = false
        val r = withContext(Dispatchers.IO) { MarketFetch(lang, scope) }
        if (!r.ok || r.json?.optBoolean("ok") != true) failed.value = true
        else { rows.value = items(r.json); stats.value = r.json?.optJSONObject("stats") }
        loading.value = false
    }

    Column(Modifier.fillMaxSize()) {
        SegBar(
            listOf("" to L.get("all", lang), "index" to L.get("indices", lang), "sector" to L.get("sectors", lang), "sh" to L.get("mktSh", lang),
                "sz" to L.get("mktSz", lang), "gem" to L.get("mktGem", lang), "bse" to L.get("mktBse", lang)),
            scope.value, { scope.value = it },
        )
        Box(Modifier.weight(1f)) {
            when {
                loading.value -> LoadingBox(L.get("loading", lang))
                failed.value -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reload.value++ }
                rows.value.isEmpty() -> StateBox(L.get("empty", lang))
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // Up / down counts of the scope's stocks.
                    stats.value?.let { st ->
                        CardBox {
                            Row(Modifier.fillMaxWidth()) {
                                KvCell(L.get("upCount", lang), st.optInt("up").toString(), Modifier.weight(1f), colors.up)
                                KvCell(L.get("downCount", lang), st.optInt("down").toString(), Modifier.weight(1f), colors.down)
                            }
                        }
                    }
                    CardBox {
                        rows.value.take(size).forEachIndexed { i, s ->
                            if (i > 0) ThinDivider()
                            // Stock and index rows open the stock; sector rows (no symbol, member count as tag) the sector.
                            val tag = s.optInt("member_count").takeIf { it > 0 }?.toString() ?: if (s.optInt("margin") == 1) "R" else null
                            val px = numOf(s, "close")
                            QuoteRow(s.optString("name"), s.optString("code").ifEmpty { s.optString("symbol") }, if (px != null) fmtNum(px) else "", numOf(s, "pct"), lang, tag) {
                                if (s.optString("symbol").isNotEmpty()) nav.push(Page.Stock(s.optString("market"), s.optString("symbol"), s.optString("name")))
                                else nav.push(Page.Sector(s.optString("code"), s.optString("name")))
                            }
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
