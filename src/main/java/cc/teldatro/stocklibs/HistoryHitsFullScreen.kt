/*
 * Shows a full-screen list of one formula's history hits. fetchHistoryHits runs off the main
 * thread and returns the parsed response body. Loading, failed and retry states drive a spinner, a
 * retry box, an empty state or the list. A retry counter keys the load effect, so the retry box
 * restarts it. Tapping a row closes this layer through onBack and then opens that stock's page.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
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

/** 全屏历史命中：一个公式的全部历史命中（最多 400 条），点行进个股。 */
@Composable
fun HistoryHitsFullScreen(nav: Nav, lang: String, code: String, name: String, onBack: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    var retry by remember { mutableStateOf(0) }
    LaunchedEffect(code, retry) {
        loading = true; failed = false
        val j = withContext(Dispatchers.IO) { fetchHistoryHits(code) }
        // Failure means no body or a body without "ok": true; rows are still set from whatever
        // items returns.
        failed = j == null || !j.optBoolean("ok")
        rows = items(j)
        loading = false
    }
    Column(Modifier.fillMaxSize().background(cs.background)) {
        // Own bar: this layer replaces the top bar, so it carries its own back control.
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The single angle-quote glyph acts as the back control.
            Text("\u2039", color = cs.onBackground, fontSize = 26.sp,
                modifier = Modifier.clickable { onBack() }.padding(horizontal = 10.dp))
            // Falls back to the formula code when no name was passed.
            Text(name.ifEmpty { code } + " · " + L.get("historyHits", lang), color = cs.onBackground, fontSize = 17.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The checks run in order: loading, then failed, then empty, then the list.
            when {
                loading -> LoadingBox(L.get("loading", lang))
                failed -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { retry++ }
                rows.isEmpty() -> StateBox(L.get("noHits", lang))
                // Lazy: up to 400 rows.
                else -> LazyColumn(Modifier.fillMaxSize().background(cs.surface)) {
                    // The index is used only to skip the divider before the first row.
                    itemsIndexed(rows) { i, h ->
                        Column {
                            if (i > 0) ThinDivider()
                            // The layer closes first so the stock page shows above the formula.
                            HistoryHitRow(h, lang) { onBack(); nav.push(Page.Stock(h.optString("market"), h.optString("symbol"), h.optString("name"))) }
                        }
                    }
                }
            }
        }
    }
}
