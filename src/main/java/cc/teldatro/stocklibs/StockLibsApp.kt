/*
 * Root Compose shell that keeps all app-level state in remembered MutableStates and renders it
 * through AppContent, under composition locals for stock colours and the current AppConf. The
 * state covers language, skin, tab, page stack, toast, session counter, config, update info and
 * the two fullscreen layers. Nav is built once from lambdas that mutate those states, so screens
 * navigate, sign out or open fullscreen layers only through it. Side effects refetch config per
 * language, check for updates once, force landscape while a fullscreen layer is open, clear toasts
 * on a timer and bump the session when a re-login is needed. TopBar and BottomBar only read page,
 * tab and AppConf, and report taps through nav or callbacks.
 */
package cc.teldatro.stocklibs

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun StockLibsApp() {
    // Seeded once from Api.lang. Only changes to this state trigger a config refetch.
    val lang = remember { mutableStateOf(Api.lang) }
    // Skin.valueOf throws for an unknown name, so an unrecognised stored skin falls back to Ink
    // instead of crashing.
    val skin = remember { mutableStateOf(runCatching { Skin.valueOf(Api.skin) }.getOrDefault(Skin.Ink)) }
    val tab = remember { mutableStateOf(0) }
    // An empty list means the tab root is showing. The last element is the visible page, and each
    // push or pop replaces the whole list so observers recompose.
    val stack = remember { mutableStateOf<List<Page>>(emptyList()) }
    val toast = remember { mutableStateOf<String?>(null) }
    // Only ever incremented, by sign-out, login change and the need-login callback. The change
    // matters, not the number.
    val session = remember { mutableStateOf(0) }
    val conf = remember { mutableStateOf(AppConf.defaults()) }
    val updateInfo = remember { mutableStateOf<Updater.Info?>(null) }
    val fsChart = remember { mutableStateOf<FsChart?>(null) }
    val fsHist = remember { mutableStateOf<FsHist?>(null) }

    // 引导配置：按当前语言拉取。
    val langNow = lang.value
    // Keyed on the language value, so switching language cancels an in-flight fetch and starts a
    // new one. configFetch receives the state object, not the snapshot.
    LaunchedEffect(langNow) {
        val r = withContext(Dispatchers.IO) { configFetch(lang) }
        // On failure the previous config stays, which is AppConf.defaults() before the first
        // success.
        if (r.ok) conf.value = AppConf.parse(r.json)
    }
    // 冷启动检查新版。
    LaunchedEffect(Unit) { updateInfo.value = Updater.hasUpdate() }

    // getValue throws NoSuchElementException if skinSchemes() has no entry for the current skin.
    val colors = skinSchemes().getValue(skin.value)
    val stockColors = stockColors(skin.value)

    // Remembered without keys, yet never stale, because the lambdas capture the MutableState
    // holders rather than their values. goTab also clears the stack, so switching tabs always
    // lands on the tab root.
    val nav = remember {
        Nav(
            push = { stack.value = stack.value + it },
            pop = { stack.value = stack.value.dropLast(1) },
            goTab = { tab.value = it; stack.value = emptyList() },
            toast = { toast.value = it },
            signOut = { Api.token = null; Rt.reset(); session.value += 1 },
            loginChanged = { Rt.reset(); session.value += 1 },
            openChart = { c, n, fl -> fsChart.value = FsChart(c, n, fl) },
            openHistory = { c, n -> fsHist.value = FsHist(c, n) },
        )
    }

    // 个股 K 线全屏：强制横屏，离开恢复竖屏。任一全屏层打开即生效。
    val activity = LocalContext.current as? Activity
    // True while either the chart or the history layer is open.
    val kLandscape = fsChart.value != null || fsHist.value != null
    // Keyed on the boolean, so opening the second layer while the first is open does not re-run
    // it. The effect is a no-op when the context is not an Activity.
    DisposableEffect(kLandscape) {
        if (kLandscape && activity != null) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            // Runs when kLandscape turns false or the composable leaves composition, so portrait
            // is restored either way.
            onDispose { activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }
        } else NoOpDispose
    }
    // 系统返回先退出 K 线全屏 / 历史预览，不直接退应用。
    BackHandler(enabled = fsChart.value != null) { fsChart.value = null }
    BackHandler(enabled = fsHist.value != null) { fsHist.value = null }

    // 需要重新登录时：重置实时连接并刷新会话。
    LaunchedEffect(Unit) {
        // The callback is only installed here, so anything calling it before first composition has
        // no effect. Unlike Nav.signOut, it leaves Api.token unchanged.
        Api.onNeedLogin = {
            // 回调可能来自后台线程，切回主线程再改状态。
            Handler(Looper.getMainLooper()).post {
                // The realtime connections are reset before the session bump, so anything
                // recomposing on the new session never sees the old connection.
                Rt.reset()
                session.value += 1
            }
        }
    }

    val toastText = toast.value
    // Keyed on the text, so a different message restarts the timer. For example, "A" shown at 0 ms
    // and "B" at 1000 ms clears at 2700 ms. Setting the same text again does not change the key
    // and does not extend it.
    LaunchedEffect(toastText) {
        // Reads the live state instead of the snapshot, and the null check stops the clear itself
        // from starting another delay.
        if (toast.value != null) { delay(1700); toast.value = null }
    }

    // Stock colours and config are provided outside AppContent, so every screen reads them through
    // LocalStockColors and LocalAppConf rather than parameters.
    CompositionLocalProvider(LocalStockColors provides stockColors) {
        CompositionLocalProvider(LocalAppConf provides conf.value) {
        AppContent(colors, lang, nav, fsChart, fsHist, stack, conf, tab, session, skin, toast, updateInfo)
        }
    }

    // 系统返回键：栈顶非空时优先 pop 内页，否则切回首页 Tab，再退应用。
    // 全屏 K 线层打开时由其自身处理返回，不串级 pop 下层。
    BackHandler(enabled = stack.value.isNotEmpty() && fsChart.value == null && fsHist.value == null) { nav.pop() }
    // Both stack handlers are disabled while a fullscreen layer is open, so back then reaches only
    // the layer handlers. On tab 0 with an empty stack neither handler is enabled, and back falls
    // through to the system default.
    BackHandler(enabled = stack.value.isEmpty() && tab.value != 0 && fsChart.value == null && fsHist.value == null) { nav.goTab(0) }
}

/**
 * Three overlapping children are aligned inside one Box: back or brand on the left, title centred,
 * search on the right. The title's 92 dp horizontal padding keeps it clear of both sides, and
 * longer titles are ellipsised.
 */
@Composable
internal fun TopBar(nav: Nav, lang: String, page: Page?, conf: AppConf, tabIndex: Int, onSearch: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Box(
        Modifier.fillMaxWidth().background(colors.background).padding(horizontal = 8.dp, vertical = 10.dp),
    ) {
        // 左：返回 或 品牌
        Row(Modifier.align(Alignment.CenterStart), verticalAlignment = Alignment.CenterVertically) {
            // A null page means the tab root, which shows the brand. Any pushed page shows a back
            // glyph that pops the stack.
            if (page != null) {
                Text("\u2039", color = colors.onBackground, fontSize = 26.sp,
                    modifier = Modifier.clickable { nav.pop() }.padding(horizontal = 10.dp))
            } else {
                BrandMark(LocalStockColors.current.up, colors.primary, size = 22.dp)
                Spacer(Modifier.width(7.dp))
                Text(L.get("brandName", lang), color = colors.onBackground, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        // 中：页标题
        val title = when (page) {
            is Page.Stock -> page.name.ifEmpty { L.get("stockDetail", lang) }
            is Page.Sector -> page.name.ifEmpty { L.get("sectors", lang) }
            is Page.Formula -> page.brief.name.ifEmpty { L.get("formulaDetail", lang) }
            is Page.News -> L.get("newsDetail", lang)
            is Page.Ann -> L.get("annTitle", lang)
            is Page.Wip -> L.get(page.key, lang)
            Page.Login -> L.get("signIn", lang)
            Page.Search -> L.get("search", lang)
            Page.Member -> L.get("member", lang)
            Page.Points -> L.get("points", lang)
            Page.Orders -> L.get("orders", lang)
            Page.MyFormulas -> L.get("myFormulas", lang)
            Page.Subscriptions -> L.get("subscriptions", lang)
            Page.Favorites -> L.get("favorites", lang)
            Page.Messages -> L.get("messages", lang)
            Page.NewsList -> L.get("news", lang)
            Page.Screener -> L.get("scrTitle", lang)
            is Page.FormulaEdit -> L.get(if (page.code.isEmpty()) "feNew" else "feTitle", lang)
            Page.Recharge -> L.get("pointsRecharge", lang)
            Page.Sim -> L.get("sim", lang)
            is Page.SimDetail -> page.name.ifEmpty { L.get("sim", lang) }
            Page.Redeem -> L.get("redeemCode", lang)
            Page.Profile -> L.get("profile", lang)
            Page.Password -> L.get("password", lang)
            // At the tab root the title comes from the configured tab: its label if set, otherwise
            // the localised string for its id. An index outside conf.tabs gives an empty title.
            null -> (conf.tabs.getOrNull(tabIndex)?.let { if (it.label.isEmpty()) L.get(it.id, lang) else it.label } ?: "")
        }
        Text(title, color = colors.onBackground, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 92.dp))
        // 右：搜索
        Text("\u2315", color = colors.primary, fontSize = 26.sp,
            modifier = Modifier.align(Alignment.CenterEnd).clickable { onSearch() }.clip(CircleShape)
                .background(colors.primary.copy(alpha = 0.16f))
                .padding(horizontal = 12.dp, vertical = 4.dp))
    }
}

/**
 * Renders nothing when the config has no tabs. Otherwise each item takes an equal weight and
 * reports its index to onPick.
 */
@Composable
internal fun BottomBar(tab: Int, lang: String, conf: AppConf, onPick: (Int) -> Unit) {
    val colors = MaterialTheme.colorScheme
    // 按配置渲染；centerStyle=raise 且项数为奇数时居中项凸起。
    val items = conf.tabs
    if (items.isEmpty()) return
    // With "raise", 5 tabs give center 5/2 = 2, the middle item. With 4 tabs, center is -1, so no
    // item is raised.
    val center = if (conf.centerStyle == "raise" && items.size % 2 == 1) items.size / 2 else -1
    Row(
        Modifier.fillMaxWidth().background(colors.surface)
            .padding(top = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Bottom,
    ) {
        items.forEachIndexed { i, tabDef ->
            val sel = (i == tab)
            val isCenter = (i == center)
            Column(
                Modifier.weight(1f).clickable { onPick(i) }.padding(vertical = 2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (isCenter) {
                    // The raised item is a 52 dp circle lifted 14 dp above the row. A selected
                    // item gets a solid fill with an onPrimary icon, and an unselected one gets a
                    // tinted fill.
                    Box(
                        Modifier.offset(y = (-14).dp).size(52.dp).clip(CircleShape)
                            .background(if (sel) colors.primary else colors.primary.copy(alpha = 0.16f)),
                        contentAlignment = Alignment.Center,
                    ) { NavIcon(tabDef.icon, if (sel) colors.onPrimary else colors.primary, 26.dp) }
                } else {
                    NavIcon(tabDef.icon, if (sel) colors.primary else colors.onSurfaceVariant, 24.dp)
                }
                // No gap under the raised circle, because the offset already separates it from the
                // label.
                Spacer(Modifier.height(if (isCenter) 0.dp else 3.dp))
                // Same label rule as the TopBar title: the configured label wins, and an empty
                // label falls back to the localised string for the tab id.
                val label = if (tabDef.label.isEmpty()) L.get(tabDef.id, lang) else tabDef.label
                Text(
                    label,
                    color = if (sel) colors.primary else colors.onSurfaceVariant,
                    fontSize = 11.sp, fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
}
