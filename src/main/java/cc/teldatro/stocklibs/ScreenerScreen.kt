/*
 * A public formula list with a three-way sort segment, loaded through Api.get with lang and sort
 * in the query. A LaunchedEffect keyed on lang, sort and a retry counter fetches on
 * Dispatchers.IO. It marks the load failed unless both the transport and the body's ok flag pass.
 * Each row is turned into a brief by briefFromMine, and tapping it pushes Page.Formula with that
 * brief.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 公式广场：公开公式列表，按收益 / 命中 / 订阅排序；无需登录。 */
@Composable
fun ScreenerScreen(nav: Nav, lang: String) {
    // The default matches the first segment; the key goes into the query string as is.
    var sort by remember { mutableStateOf("forward_ret") }
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    var retry by remember { mutableStateOf(0) }
    LaunchedEffect(lang, sort, retry) {
        loading = true; failed = false
        val r = withContext(Dispatchers.IO) { Api.get("/api/app/formulas?lang=$lang&sort=$sort") }
        // rows is replaced even when failed is set; the failure branch is tested first, so those
        // rows stay hidden.
        failed = !(r.ok && r.json?.optBoolean("ok") == true)
        rows = items(r.json)
        loading = false
    }
    Column(Modifier.fillMaxSize()) {
        SegBar(
            listOf("forward_ret" to L.get("sortRet", lang), "hits" to L.get("sortHits", lang), "subscribers" to L.get("sortSubs", lang)),
            sort, { sort = it },
        )
        // Every branch takes weight(1f), so the segment bar stays at the top and the state box or
        // list fills the height left.
        when {
            loading -> Box(Modifier.weight(1f)) { LoadingBox(L.get("loading", lang)) }
            failed -> Box(Modifier.weight(1f)) { StateBox(L.get("loadFail", lang), L.get("retry", lang)) { retry++ } }
            rows.isEmpty() -> Box(Modifier.weight(1f)) { StateBox(L.get("empty", lang)) }
            else -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                CardBox {
                    rows.forEachIndexed { idx, o ->
                        if (idx > 0) ThinDivider()
                        val b = briefFromMine(o, lang)
                        // The subtitle falls back to the code when desc is empty. The tag shows
                        // the hit count only when it is positive, e.g. 3 shows 3 and 0 shows none.
                        // Platform formulas get the official badge.
                        QuoteRow(b.name, b.desc.ifEmpty { b.code }, "", b.forwardRet, lang,
                            tag = if (b.latestHitCount > 0) b.latestHitCount.toString() else null,
                            badge = if (b.isPlatform) L.get("official", lang) else null) { nav.push(Page.Formula(b)) }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
