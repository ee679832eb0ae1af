/*
 * Builds the home screen of a stock app: a grid of indices, market-filtered gainer and loser
 * lists, industry sectors and news. A keyed effect shows a cached copy on first entry, then
 * fetches the home payload off the main thread and pours it into the remembered list states
 * through useHome. A separate effect subscribes to two realtime rooms whose pushes replace live
 * index quotes, the top lists and sector figures in the same states. The layout reads only those
 * states, with topRows deciding whether ranked rows come from the latest push snapshot or from the
 * fetched lists.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun HomeScreen(nav: Nav, lang: String) {
    val cs = MaterialTheme.colorScheme
    val conf = LocalAppConf.current
    // 首页个股数预设，参与加载与缓存键
    val home = conf.sizeHome
    // Each list is replaced wholesale, never mutated in place, so assigning a new list is what
    // triggers recomposition.
    val indices = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val gainers = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val losers = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val sectors = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val news = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    // Bumped by the retry button; because it is an effect key, the load below restarts on each
    // increment.
    val reloadKey = remember { mutableStateOf(0) }
    // 首页整体刷新时间
    val cachedAt = remember { mutableStateOf(0L) }
    // idx 推送时间戳，优先于 cachedAt 显示在指数条上
    val quotesAt = remember { mutableStateOf(0L) }
    // Timestamp of the last "top" push, shown in both the gainers and losers headers.
    val topAt = remember { mutableStateOf(0L) }
    // 板块推送时间戳，显示在板块段头
    val sectAt = remember { mutableStateOf(0L) }
    // room:quotes k=idx 推送的实时指数，按 code 覆盖指数格
    val liveIdx = remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    // 板块 tab 上多档涨跌榜（以同一批 top 数据切换显示；""=全部/sh/sz/gem/bse）
    val board = remember { mutableStateOf("") }
    // Last "top" push kept whole; once set, topRows reads ranked rows from it instead of from
    // gainers/losers.
    val topDetail = remember { mutableStateOf<JSONObject?>(null) }
    // A change to lang, reloadKey or home cancels the running load and starts a new one.
    LaunchedEffect(lang, reloadKey.value, home) {
        loading.value = true; failed.value = false
        // For example lang "en" with home 20 gives "home:en:20", so each language and size preset
        // is cached separately.
        val cacheKey = "home:$lang:$home"
        // 首屏如已有缓存，保留 stale 继续加载，结果回来后自动覆盖旧值
        if (reloadKey.value == 0 && indices.value.isEmpty()) {
            Api.cacheGet(cacheKey)?.let {
                useHome(indices, gainers, losers, sectors, news, it)
                loading.value = false
            }
        }
        val res = withContext(Dispatchers.IO) { homeRequest(lang, home) }
        // A response counts as success only when its JSON carries ok = true; missing JSON or ok =
        // false both take the failure branch.
        val ok = res.json?.takeIf { it.optBoolean("ok") }
        if (ok == null) {
            // Failure is flagged only when nothing is on screen, so stale cached or earlier
            // content stays visible after a failed refresh.
            if (indices.value.isEmpty() && gainers.value.isEmpty()) failed.value = true
        } else {
            useHome(indices, gainers, losers, sectors, news, ok)
            // Only a network success stamps cachedAt; data taken from the cache leaves the stamp
            // as it was.
            cachedAt.value = System.currentTimeMillis()
            // The cache is written after the states are updated, so a slow write never delays the
            // refreshed UI.
            withContext(Dispatchers.IO) { Api.cachePut(cacheKey, ok) }
            failed.value = false
        }
        loading.value = false
    }
    // 订阅指数/涨跌榜与板块推送，离开时取消订阅
    DisposableEffect(Unit) {
        val u1 = Rt.on("room:quotes") { ev ->
            when (ev.optString("k")) {
                "idx" -> {
                    // A missing items array aborts before any state changes; elements that are not
                    // objects are dropped and duplicate codes keep the last entry.
                    val map = ev.optJSONArray("items")?.let { a ->
                        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.associateBy { it.optString("code") }
                    } ?: return@on
                    // Without a ts field the receive time is used.
                    quotesAt.value = ev.optLong("ts", System.currentTimeMillis())
                    // An empty items array still refreshes the timestamp but keeps the previous
                    // live quotes.
                    if (map.isNotEmpty()) liveIdx.value = map
                }
                "top" -> {
                    topAt.value = ev.optLong("ts", System.currentTimeMillis())
                    // Stored even when unranked, so the layout can show the waiting placeholder
                    // and topRows returns empty lists.
                    topDetail.value = ev
                    if (ev.optBoolean("ranked", false)) {
                        gainers.value = arr(ev, "items")
                        losers.value = arr(ev, "itemsDown")
                    } else {
                        // An unranked push clears both lists instead of leaving earlier rankings
                        // on screen.
                        gainers.value = emptyList(); losers.value = emptyList()
                    }
                }
            }
        }
        // 板块推送：按 c(code) 匹配行业板块，仅覆盖 p(涨跌幅) 与 a(成交额)，其余字段保留原值
        val u2 = Rt.on("room:public:sectors") { ev ->
            if (ev.optString("k") != "sec") return@on
            val arr = ev.optJSONArray("items") ?: return@on
            val byCode = HashMap<String, JSONObject>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Only entries whose g is "industry" are kept; a repeated c keeps the last one.
                if (o.optString("g") == "industry") byCode[o.optString("c")] = o
            }
            // The stamp moves even when the push has no industry entries and nothing else changes.
            sectAt.value = ev.optLong("ts", System.currentTimeMillis())
            if (byCode.isEmpty()) return@on
            sectors.value = sectors.value.map { b ->
                val u = byCode[b.optString("code")] ?: return@map b
                // A copy is edited so the objects in the previous list stay as they were and the
                // mapped list holds fresh values.
                val nb = JSONObject(b.toString())
                // isNull is true for a missing key as well as a JSON null, so either keeps the old
                // pct or amount.
                if (!u.isNull("p")) nb.put("pct", u.optDouble("p"))
                if (!u.isNull("a")) nb.put("amount", u.optDouble("a"))
                nb
            }
        }
        HomeDispose(u1, u2)
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        when {
            // The full-height spinner appears only when nothing has loaded yet; while cached
            // content is refreshing it stays on screen.
            loading.value && indices.value.isEmpty() -> Box(Modifier.fillMaxWidth().height(420.dp), contentAlignment = Alignment.Center) { LoadingBox(L.get("loading", lang)) }
            // Checked after the spinner case, so a failure shows the retry box only once loading
            // has finished.
            failed.value -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reloadKey.value++ }
            else -> {
                // 指数条右对齐时间戳：有 idx 推送时间取之，否则用首页刷新时间
                if (indices.value.isNotEmpty()) {
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        stampLabel(if (quotesAt.value > 0) quotesAt.value else cachedAt.value, lang)?.let {
                            Text(it, fontSize = 10.5.sp, color = cs.onSurfaceVariant.copy(alpha = 0.7f))
                        }
                    }
                    // 每行两个指数
                    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                        // Five indices give rows of 2, 2 and 1.
                        indices.value.chunked(2).forEach { pair ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // A live quote is matched by the index code; indices without one
                                // keep the fetched values.
                                pair.forEach { im -> IndexCell(im, liveIdx.value[im.optString("code")], lang, nav) }
                                // The spacer takes the empty half so a lone last cell keeps half
                                // width instead of stretching.
                                if (pair.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
                // 市场筛选，同时作用于下方涨/跌幅榜
                BoardChips(board.value, lang) { board.value = it }
                // 榜单未排名时的占位提示
                val detail = topDetail.value
                // Before any "top" push detail is null, so the placeholder appears only after a
                // push has reported an unranked state.
                if (detail != null && !detail.optBoolean("ranked", false)) {
                    CardBox {
                        Box(Modifier.fillMaxWidth().padding(vertical = 20.dp), contentAlignment = Alignment.Center) {
                            Text(L.get("waitOpen", lang), fontSize = 12.sp, color = cs.onSurfaceVariant)
                        }
                    }
                }
                // The key "items" selects gainers and "itemsDown" selects losers, matching the
                // push's array names.
                val gList = topRows(topDetail.value, board.value, gainers.value, losers.value, "items")
                val lList = topRows(topDetail.value, board.value, gainers.value, losers.value, "itemsDown")
                // 涨/跌幅榜顺序列出，右侧「查看全部」切到 tab 1
                val boardMore: () -> Unit = { nav.goTab(1) }
                // QuoteSection draws nothing, header included, when its list is empty.
                QuoteSection(L.get("gainers", lang), gList, lang, nav, boardMore, topAt.value)
                QuoteSection(L.get("losers", lang), lList, lang, nav, boardMore, topAt.value)
                // 行业板块
                if (sectors.value.isNotEmpty()) {
                    SectionTitle(L.get("sectors", lang), stampLabel(sectAt.value, lang))
                    CardBox {
                        sectors.value.forEachIndexed { i, s -> if (i > 0) ThinDivider()
                            // Sectors show no price; the member count becomes a tag only when it
                            // is positive.
                            val tags = s.optInt("member_count").takeIf { it > 0 }?.toString(); QuoteRow(s.optString("name"), s.optString("code"), "", numOf(s, "pct"), lang, tags, null, onClick = { nav.push(Page.Sector(s.optString("code"), s.optString("name"))) })
                        }
                    }
                }
                if (news.value.isNotEmpty()) {
                    // "View all" opens the full news list.
                    SectionTitle(L.get("news", lang), stampLabel(cachedAt.value, lang), action = { Text(L.get("viewAll", lang) + " \u203a", fontSize = 12.sp, color = cs.primary, modifier = Modifier.clickable { nav.push(Page.NewsList) }) })
                    CardBox {
                        news.value.forEachIndexed { i, n -> if (i > 0) ThinDivider()
                            Column(Modifier.fillMaxWidth().clickable { nav.push(Page.News(n.optString("id"))) }.padding(horizontal = 16.dp, vertical = 12.dp)) {
                                Text(n.optString("title"), fontSize = 14.sp, color = cs.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Spacer(Modifier.height(4.dp))
                                Text(n.optString("time"), fontSize = 11.sp, color = cs.onSurfaceVariant)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

/** 指数格：名称 + 现价 + 涨跌幅/涨跌额，点击进入详情；liveQ 非空时优先使用推送值。 */
@Composable private fun RowScope.IndexCell(im: JSONObject, liveQ: JSONObject?, lang: String, nav: Nav) {
    val cs = MaterialTheme.colorScheme
    val cls = LocalStockColors.current
    // Each figure falls back on its own: a live quote without change still shows the fetched
    // change beside the live price.
    val last = liveQ?.let { numOf(it, "last") } ?: numOf(im, "last")
    val pct = liveQ?.let { numOf(it, "pct") } ?: numOf(im, "pct")
    val change = liveQ?.let { numOf(it, "change") } ?: numOf(im, "change")
    // weight(1f) in the parent row makes two cells share the width equally.
    val rowBg = Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(cs.surface)
    // clickable comes before padding so the whole rounded cell, padding included, responds to
    // taps.
    Column(rowBg.clickable { nav.push(Page.Stock(im.optString("market"), im.optString("symbol"), im.optString("name"))) }.padding(horizontal = 12.dp, vertical = 10.dp)) {
        // 第一行：指数名
        Text(im.optString("name"), fontSize = 12.sp, color = pctColor(pct, cls), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(4.dp))
        // 第二行：当前价与变动闪烁
        Row(verticalAlignment = Alignment.Bottom) {
            Text(fmtNum(last), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = pctColor(pct, cls), maxLines = 1)
            FlashDelta(last, { "%.2f".format(it) }, Modifier.padding(start = 4.dp, bottom = 3.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 第三行：涨跌幅与涨跌额
            Text(fmtPct(pct), fontSize = 12.sp, color = pctColor(pct, cls))
            // 无涨跌额则省略
            if (change != null) { Spacer(Modifier.width(6.dp)); Text(fmtSigned(change), fontSize = 11.sp, color = pctColor(pct, cls)) }
            // 有实时推送时显示小圆点
            if (liveQ != null) { Spacer(Modifier.width(4.dp)); Text("\u2022", fontSize = 10.sp, color = cls.up) }
        }
    }
}

/** 报价分组区：标题（左）+ 动作槽（右，如「查看全部」）在同一行，再跟榜单卡 */
@Composable private fun QuoteSection(title: String, rows: List<JSONObject>, lang: String, nav: Nav, onAll: () -> Unit, at: Long = 0L) {
    // With no rows the title and its view-all action are skipped as well.
    if (rows.isEmpty()) return
    val cs = MaterialTheme.colorScheme
    SectionTitle(title, stampLabel(at, lang), action = { Text(L.get("viewAll", lang) + " \u203a", fontSize = 12.sp, color = cs.primary, modifier = Modifier.clickable { onAll() }) })
    CardBox {
        rows.forEachIndexed { i, r ->
            if (i > 0) ThinDivider()
            // The close field is shown as the price.
            val nm = r.optString("name"); val sym = r.optString("symbol"); val px = numOf(r, "close"); val pxStr = fmtNum(px); val pct = numOf(r, "pct")
            // A margin value of 1 adds an "R" tag; any other value shows no tag.
            QuoteRow(nm, sym, pxStr, pct, lang, if (r.optInt("margin") == 1) "R" else null, null, onClick = { nav.push(Page.Stock(r.optString("market"), sym, nm)) })
        }
    }
}

/**
 * A null object or missing key gives an empty list, and array elements that are not objects are
 * skipped.
 */
fun items(o: JSONObject?, key: String = "items"): List<JSONObject> {
    val arr = o?.optJSONArray(key) ?: return emptyList()
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
}

/**
 * Same extraction as items, but for a non-null object; used for push payloads.
 */
private fun arr(o: JSONObject, key: String): List<JSONObject> {
    val a = o.optJSONArray(key) ?: return emptyList()
    return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
}

// 按市场筛选取涨/跌幅榜（""=全部）：有推送快照时从快照取，否则本地过滤
private fun topRows(detail: JSONObject?, board: String, gF: List<JSONObject>, lF: List<JSONObject>, up: String): List<JSONObject> {
    // With board "sz" and a ranked snapshot the rows come from detail.byMarket.sz; a missing
    // byMarket or market key yields an empty list.
    if (detail != null) {
        if (!detail.optBoolean("ranked", false)) return emptyList()
        if (board.isEmpty()) return arr(detail, up)
        return arr(detail.optJSONObject("byMarket") ?: return emptyList(), board)
    }
    // Without any push the fetched lists are filtered locally; the match ignores case, so board
    // "sh" keeps rows marked "SH".
    val src = if (up == "items") gF else lF
    return if (board.isEmpty()) src else src.filter { it.optString("market").equals(board, true) }
}
/**
 * All five lists are replaced together and missing keys become empty lists; live quotes, pushed
 * top data and timestamps are left alone.
 */
private fun useHome(indices: MutableState<List<JSONObject>>, gainers: MutableState<List<JSONObject>>, losers: MutableState<List<JSONObject>>, sectors: MutableState<List<JSONObject>>, news: MutableState<List<JSONObject>>, ok: JSONObject) {
    indices.value = items(ok, "indices"); gainers.value = items(ok, "gainers"); losers.value = items(ok, "losers"); sectors.value = items(ok, "sectors"); news.value = items(ok, "news")
}

/** 市场筛选 tab，点击回调所选 key。 */
@Composable private fun BoardChips(board: String, lang: String, onSelect: (String) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The key order fixes the chip order, with "" meaning every market, as topRows expects.
    val tabs = listOf("" to L.get("all", lang), "sh" to L.get("mktSh", lang), "sz" to L.get("mktSz", lang), "gem" to L.get("mktGem", lang), "bse" to L.get("mktBse", lang))
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        for ((key, label) in tabs) {
            // Exactly one chip is highlighted, the one whose key equals the current board.
            val on = board == key
            val bg = if (on) cs.primary else cs.surfaceVariant.copy(alpha = 0.45f)
            val fg = if (on) cs.onPrimary else cs.onSurfaceVariant
            // The large corner radius is clamped by the shape, which gives each chip a pill
            // outline.
            Text(label, fontSize = 12.sp, color = fg, modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(bg).clickable { onSelect(key) }.padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
}
