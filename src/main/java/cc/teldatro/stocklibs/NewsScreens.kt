package cc.teldatro.stocklibs

import androidx.compose.foundation.background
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder

/** News detail (GET /api/quotes/news/detail): {ok, item:{id,title,source,time,content}}. */
internal suspend fun newsDetailRequest(id: String, lang: String): Api.Res =
    Api.get("/api/quotes/news/detail?id=${URLEncoder.encode(id, "UTF-8")}&lang=$lang")

/** Announcement detail (GET /api/quotes/announcement): {ok, item:{id,code,title,date,content}}; ids carry "ann:". */
internal suspend fun annDetailRequest(id: String, code: String, lang: String): Api.Res =
    Api.get("/api/quotes/announcement?id=${URLEncoder.encode(id, "UTF-8")}&code=$code&lang=$lang")

/** 资讯列表：标题 + 来源 / 时间，点击进入详情。 */
@Composable
fun NewsListScreen(nav: Nav, lang: String) {
    val cs = MaterialTheme.colorScheme
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(lang, reload.value) {
        loading.value = true; failed.value = false
        val r = withContext(Dispatchers.IO) { newsListRequest(lang) }
        if (!r.ok) failed.value = true else rows.value = items(r.json)
        loading.value = false
    }
    Box(Modifier.fillMaxSize()) {
        when {
            loading.value -> LoadingBox(L.get("loading", lang))
            failed.value -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reload.value++ }
            rows.value.isEmpty() -> StateBox(L.get("empty", lang))
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                CardBox {
                    rows.value.forEachIndexed { i, n ->
                        if (i > 0) ThinDivider()
                        Column(Modifier.fillMaxWidth().clickable { nav.push(Page.News(n.optString("id"))) }.padding(horizontal = 16.dp, vertical = 12.dp)) {
                            Text(n.optString("title"), fontSize = 14.sp, color = cs.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.height(4.dp))
                            Text(metaLine(n.optString("source"), n.optString("time")), fontSize = 11.sp, color = cs.onSurfaceVariant)
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** 资讯详情。 */
@Composable
fun NewsScreen(lang: String, id: String) {
    DetailPage(lang, id, "", "") { newsDetailRequest(id, lang) }
}

/** 公告详情：先显示列表带来的标题，详情到达后替换。 */
@Composable
fun AnnScreen(lang: String, id: String, code: String, title: String, name: String) {
    DetailPage(lang, id, title, name) { annDetailRequest(id, code, lang) }
}

/** Shared detail layout: title, meta line (source or stock name · time or date), content text. */
@Composable
private fun DetailPage(lang: String, id: String, titleHint: String, metaHint: String, load: suspend () -> Api.Res) {
    val cs = MaterialTheme.colorScheme
    // Keyed on id: the same screen slot may show another item.
    val item = remember(id) { mutableStateOf<JSONObject?>(null) }
    val loading = remember(id) { mutableStateOf(true) }
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(lang, id, reload.value) {
        loading.value = true
        val r = withContext(Dispatchers.IO) { load() }
        item.value = r.json?.takeIf { r.ok && it.optBoolean("ok") }?.optJSONObject("item")
        loading.value = false
    }
    val it = item.value
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        val title = it?.optString("title")?.ifEmpty { null } ?: titleHint
        if (title.isNotEmpty() || it != null) {
            Column(Modifier.fillMaxWidth().background(cs.surface).padding(16.dp)) {
                Text(title, color = cs.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                val meta = metaLine(it?.optString("source")?.ifEmpty { null } ?: metaHint,
                    it?.optString("time")?.ifEmpty { null } ?: it?.optString("date").orEmpty())
                if (meta.isNotEmpty()) { Spacer(Modifier.height(6.dp)); Text(meta, color = cs.onSurfaceVariant, fontSize = 11.sp) }
            }
        }
        when {
            loading.value && it == null -> LoadingBox(L.get("loading", lang))
            it == null -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reload.value++ }
            else -> CardBox {
                Text(it.optString("content").ifEmpty { "—" }, color = cs.onSurface, fontSize = 15.sp, lineHeight = 24.sp,
                    modifier = Modifier.padding(16.dp))
            }
        }
        Spacer(Modifier.height(28.dp))
    }
}

private fun metaLine(a: String, b: String): String = listOf(a, b).filter { it.isNotEmpty() }.joinToString(" · ")
