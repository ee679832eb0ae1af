/*
 * A debounced stock search. The query text keys a LaunchedEffect that waits, calls searchRequest
 * on Dispatchers.IO, and stores both the result rows and the query that produced them. searched
 * separates no search yet from a search with no results. The when below picks spinner, failure,
 * blank, empty box or result list in that order. Tapping a row pushes Page.Stock with its market,
 * symbol and name.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

/** 搜索：输入代码 / 名称，结果点击进入个股详情。 */
@Composable
fun SearchScreen(nav: Nav, lang: String) {
    val text = remember { mutableStateOf("") }
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Trimmed query of the last finished search, or empty when none has run; it tells no search
    // yet from no results.
    val searched = remember { mutableStateOf("") }
    // Each keystroke restarts the effect, so the request goes out 300 ms after typing stops.
    LaunchedEffect(text.value, lang) {
        val q = text.value.trim()
        // Blank input, such as two spaces, clears the results at once, with no delay and no
        // request.
        if (q.isEmpty()) { rows.value = emptyList(); searched.value = ""; failed.value = false; return@LaunchedEffect }
        delay(300)
        loading.value = true
        val r = withContext(Dispatchers.IO) { searchRequest(q, lang) }
        // failed follows only the transport result here; the body's ok flag is not read.
        failed.value = !r.ok
        rows.value = items(r.json)
        searched.value = q
        loading.value = false
    }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            StockLibsInput(value = text.value, onValueChange = { text.value = it }, label = L.get("search", lang),
                placeholder = "600519", imeAction = ImeAction.Search, modifier = Modifier.fillMaxWidth())
        }
        Box(Modifier.weight(1f)) {
            when {
                // The spinner shows only when there are no rows, so a new search keeps the
                // previous results on screen until it finishes.
                loading.value && rows.value.isEmpty() -> LoadingBox(L.get("loading", lang))
                failed.value -> StateBox(L.get("loadFail", lang))
                // Nothing is shown before the first search.
                searched.value.isEmpty() -> Unit
                rows.value.isEmpty() -> StateBox(L.get("empty", lang))
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    CardBox {
                        rows.value.forEachIndexed { i, r ->
                            if (i > 0) ThinDivider()
                            val mk = r.optString("market"); val sym = r.optString("symbol"); val nm = r.optString("name")
                            // last is tried first and close is the fallback; when numOf gives null
                            // for both, the price text is empty.
                            val px = numOf(r, "last") ?: numOf(r, "close")
                            // The code line joins the upper-cased market and the symbol, e.g. sh
                            // and 600519 give SH600519; Locale.ROOT keeps the case mapping the
                            // same whatever the device language.
                            QuoteRow(nm, mk.uppercase(Locale.ROOT) + sym, if (px != null) fmtNum(px) else "", numOf(r, "pct"), lang) {
                                nav.push(Page.Stock(mk, sym, nm))
                            }
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
