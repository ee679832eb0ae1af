/*
 * A paged stock ranking with a sort segment, a direction toggle and a market segment, fetched
 * through QuotesFetch. Sort, direction, board, page, a reload counter, lang and the page size all
 * key one LaunchedEffect. A change to any of them starts a new request and cancels the one in
 * flight. Filter changes go through pick, which also resets page to 1 so the next run replaces the
 * rows, while the load-more link only increments page, so its run appends. The rows are drawn by
 * QuotesRowsContent, which also receives the sort holder.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 行情 tab：按排序 / 方向 / 市场分页的排行榜，「加载更多」取下一页。 */
@Composable
fun QuotesScreen(nav: Nav, lang: String) {
    val cs = MaterialTheme.colorScheme
    // 每页行数取结构配置
    val pageSize = LocalAppConf.current.sizeList
    // The default sort key matches the first segment and desc starts true, so the first load uses
    // pct with desc set.
    val sort = remember { mutableStateOf("pct") }
    val desc = remember { mutableStateOf(true) }
    // The empty string is the key of the all segment below, so the list starts on that choice.
    val board = remember { mutableStateOf("") }
    val page = remember { mutableStateOf(1) }
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    // Any change of sort, order or board goes back to page 1; page 1 replaces the rows and later
    // pages append.
    LaunchedEffect(lang, sort.value, desc.value, board.value, page.value, reload.value, pageSize) {
        loading.value = true; failed.value = false
        // QuotesFetch receives the state holders themselves rather than their current values.
        val r = withContext(Dispatchers.IO) { QuotesFetch(pageSize, lang, sort, desc, page, board) }
        if (!r.ok || r.json?.optBoolean("ok") != true) {
            failed.value = true
        } else {
            val got = items(r.json)
            // Page 1 replaces and later pages append: with 20 rows per page, loading page 3 turns
            // 40 rows into 60.
            rows.value = if (page.value <= 1) got else rows.value + got
            // has_more when the server sends it; otherwise a full page means there may be another.
            hasMore.value = r.json?.optBoolean("has_more", got.size >= pageSize) == true
        }
        loading.value = false
    }
    // Applies a filter change and resets page to 1 in the same click, so the next run starts from
    // the first page and replaces the rows.
    val pick: (() -> Unit) -> Unit = { change -> change(); page.value = 1 }

    Column(Modifier.fillMaxSize()) {
        SegBar(
            listOf("pct" to L.get("sortPct", lang), "speed" to L.get("rowSpeed", lang), "volume" to L.get("amount", lang)),
            sort.value, { k -> pick { sort.value = k } },
        ) {
            Text(
                (if (desc.value) "↓ " else "↑ ") + L.get(if (desc.value) "orderDesc" else "orderAsc", lang),
                color = cs.primary, fontSize = 12.sp,
                modifier = Modifier.clickable { pick { desc.value = !desc.value } }.padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
        SegBar(
            listOf("" to L.get("all", lang), "sh" to L.get("mktSh", lang), "sz" to L.get("mktSz", lang), "gem" to L.get("mktGem", lang), "bse" to L.get("mktBse", lang)),
            board.value, { k -> pick { board.value = k } },
        )
        Box(Modifier.weight(1f)) {
            when {
                // The spinner shows only for a first page; loading more keeps the rows on screen.
                loading.value && (page.value <= 1 || rows.value.isEmpty()) -> LoadingBox(L.get("loading", lang))
                // A failed later page keeps the loaded rows; its retry appears at the foot
                // instead.
                failed.value && rows.value.isEmpty() -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reload.value++ }
                rows.value.isEmpty() -> StateBox(L.get("empty", lang))
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    CardBox { QuotesRowsContent(rows, lang, nav, sort) }
                    // While a later page loads, the spinner sits under the rows already shown.
                    // After a later page fails, retry bumps reload and fetches that same page
                    // again, because page was already advanced.
                    if (loading.value) LoadingBox(L.get("loading", lang))
                    else if (failed.value) StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reload.value++ }
                    else if (hasMore.value) {
                        // Incrementing page re-keys the effect, which then appends the next page.
                        Box(Modifier.fillMaxWidth().clickable { page.value++ }.padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                            Text(L.get("loadMore", lang), color = cs.primary, fontSize = 13.sp)
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
