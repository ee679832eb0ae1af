/*
 * Builds the app's root screen from state holders passed in by the caller. A full-screen chart or
 * history overlay replaces all normal content when its state is non-null. Otherwise a column of
 * top bar, body and bottom bar is shown. The body renders the top page of the navigation stack if
 * there is one, else the screen for the selected tab. A toast is drawn over whichever content is
 * visible. Callbacks write back into the same holders or route through nav, so they can't bypass
 * the state this function reads.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun StockLibsAppContent(nav: Nav, fsChartState: MutableState<FsChart?>, fsHistState: MutableState<FsHist?>, langState: MutableState<String>, stackState: MutableState<List<Page>>, confState: MutableState<AppConf>, tabState: MutableState<Int>, sessionState: MutableState<Int>, skinState: MutableState<Skin>, toastState: MutableState<String?>, updateInfoState: MutableState<Updater.Info?>) {
    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        val fsCur = fsChartState.value
        val fsHistCur = fsHistState.value
        // The chart overlay is checked before the history overlay, so if both are set the chart
        // wins. Its back action clears only fsChartState, which then reveals the history screen.
        if (fsCur != null) {
            FullChartScreen(
                lang = langState.value,
                market = fsCur.market,
                symbol = fsCur.symbol,
                name = fsCur.name,
                onBack = {
                    fsChartState.value = null
                }
            )
        } else if (fsHistCur != null) {
            HistoryHitsFullScreen(
                nav = nav,
                lang = langState.value,
                code = fsHistCur.code,
                name = fsHistCur.name,
                onBack = {
                    fsHistState.value = null
                }
            )
        } else {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // current is null when the stack is empty, and TopBar receives that null alongside
                // the tab index, so it can label either a pushed page or a tab.
                val current = stackState.value.lastOrNull()
                TopBar(
                    nav = nav,
                    lang = langState.value,
                    page = current,
                    conf = confState.value,
                    tabIndex = tabState.value,
                    onSearch = { nav.push(Page.Search) },
                )
                Box(Modifier.weight(1f), Alignment.TopStart) {
                    // getOrNull turns an out-of-range index or an empty tabs list into null, which
                    // falls back to "home". For example, with three tabs and tabState 5,
                    // HomeScreen is shown.
                    val tabId = confState.value.tabs.getOrNull(tabState.value)?.id ?: "home"
                    // A pushed page takes precedence over the selected tab
                    when {
                        // Only the last pushed page is composed. Pages beneath it stay in the
                        // stack untouched, and the selected tab's screen is not composed at all
                        // while the stack is non-empty.
                        stackState.value.isNotEmpty() -> when (val page = stackState.value.last()) {
                            is Page.Stock -> StockScreen(nav, langState.value, page.market, page.symbol, page.name)
                            is Page.Sector -> SectorScreen(nav, langState.value, page.code, page.name)
                            is Page.Formula -> FormulaScreen(nav, langState.value, page.brief)
                            is Page.News -> NewsScreen(langState.value, page.id)
                            is Page.Ann -> AnnScreen(langState.value, page.id, page.code, page.title, page.name)
                            is Page.Wip -> WipBox(langState.value, page.key)
                            Page.Login -> LoginScreen(nav, langState.value)
                            Page.Search -> SearchScreen(nav, langState.value)
                            Page.Member -> MemberScreen(nav, langState.value)
                            Page.Points -> PointsScreen(nav, langState.value)
                            Page.Orders -> OrdersScreen(langState.value)
                            Page.MyFormulas -> MyFormulasScreen(nav, langState.value)
                            Page.Subscriptions -> SubscriptionsScreen(nav, langState.value)
                            Page.Favorites -> FavoritesScreen(nav, langState.value)
                            Page.Messages -> MessagesScreen(nav, langState.value)
                            Page.NewsList -> NewsListScreen(nav, langState.value)
                            Page.Screener -> ScreenerScreen(nav, langState.value)
                            is Page.FormulaEdit -> FormulaEditScreen(nav, langState.value, page.code)
                            Page.Recharge -> RechargeScreen(nav, langState.value)
                            // Sim receives the session value as a parameter, as Watch and Mine do
                            // below.
                            Page.Sim -> SimScreen(nav, langState.value, sessionState.value)
                            is Page.SimDetail -> SimDetailScreen(nav, langState.value, page.id, page.name)
                            Page.Redeem -> RedeemScreen(nav, langState.value)
                            Page.Profile -> ProfileScreen(nav, langState.value)
                            Page.Password -> PasswordScreen(nav, langState.value)
                        }
                        tabId == "home" -> HomeScreen(nav, langState.value)
                        tabId == "quotes" -> QuotesScreen(nav, langState.value)
                        tabId == "market" -> MarketScreen(nav, langState.value)
                        // Any tab id not matched here falls through to MineScreen on the next
                        // branch. Its language and skin callbacks update both the local state
                        // holder and Api.lang or Api.skin, so the two stay in step.
                        tabId == "watch" -> WatchScreen(nav, langState.value, sessionState.value)
                        else -> MineScreen(nav, langState.value, sessionState.value, { v -> langState.value = v; Api.lang = v }, skinState.value) { v -> skinState.value = v; Api.skin = v.name }
                    }
                }
                // Tab taps go through nav.goTab instead of writing tabState directly, leaving nav
                // to decide how the tab index and the page stack change.
                BottomBar(tabState.value, langState.value, confState.value) { i -> nav.goTab(i) }
            }
        }
        // The toast is the last child of the Box, so it draws above the overlays and main content.
        // A null message shows nothing, and the toast is lifted 88dp from the bottom edge.
        toastState.value?.let { msg ->
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 88.dp)) {
                Text(msg, color = MaterialTheme.colorScheme.inverseOnSurface, fontSize = 13.sp, modifier = Modifier.background(MaterialTheme.colorScheme.inverseSurface, RoundedCornerShape(20.dp)).padding(horizontal = 16.dp, vertical = 9.dp))
            }
        }
    }
    // These two calls sit after the Box rather than inside it, so they are composed on every pass
    // regardless of which overlay or page is active.
    AppUpdate.Host(langState.value)
    // The dismiss callback clears updateInfoState to null.
    UpdateDialog(updateInfoState.value, langState.value) { updateInfoState.value = null }
}
