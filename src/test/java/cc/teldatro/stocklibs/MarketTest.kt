package cc.teldatro.stocklibs

import androidx.compose.ui.test.hasText
import cc.teldatro.stocklibs.stub.StubServer
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home, quotes, market, watchlist, stock and sector detail, full chart, search, news, realtime. */
class MarketTest : AppTest() {
    /** [a] is laid out above [b] (unclipped positions: either may be scrolled out of view). */
    private fun above(a: String, b: String) {
        val y = { s: String -> node(s).fetchSemanticsNode().positionInRoot.y }
        assertTrue("$a above $b", y(a) < y(b))
    }

    /** Holds the stub's lock on another thread, so every request waits; the returned call lets them go. */
    private fun holdServer(): () -> Unit {
        val lock = StubServer::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(StubServer)!!
        val held = CountDownLatch(1); val go = CountDownLatch(1)
        thread { synchronized(lock) { held.countDown(); go.await() } }
        held.await()
        return { go.countDown() }
    }

    /** (public?, channel) of every realtime session the stub has open. */
    private fun rtChannels(): Set<Pair<Boolean, String>> {
        val f = { o: Any, n: String -> o.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(o) }
        return (f(StubServer, "sessions") as List<*>).flatMap { s -> (f(s!!, "channels") as Set<*>).map { (f(s, "public") as Boolean) to it as String } }.toSet()
    }

    @Test fun homeShowsBoardsChipsAndPublicPushesThenIndexDetail() {
        launch()
        waitFor("上证指数"); node(t("gainers")); node(t("losers")); node("宁德时代")
        node(t("sectors")); node("银行")
        node(t("news")); node("新能源汽车5月销量同比增长")
        // Signed out the board takes the public channels: their snapshot marks the indices live.
        waitFor("•")
        click(t("mktGem"))
        waitGone("浦发银行"); node("东方财富")
        val p = StubServer.movePrice("sh000001", 1.0)
        waitFor(fmtNum(p))
        // An index has no order book.
        click("上证指数")
        waitFor(t("noDepth")); node("SH000001"); node(t("keyData"))
        waitFor(t("liveTag"))
        assertTrue(rtChannels().contains(true to "room:public:quote:sh000001"))
    }

    @Test fun homeSecondStartShowsCachedBoardUntilFreshDataArrives() {
        val old = fmtNum(Api.get("/api/app/home?lang=cn").json!!.getJSONArray("indices").getJSONObject(0).getDouble("last"))
        launch()
        waitFor(old)
        // The home writes its cache (key: language and row count) just after showing the answer.
        compose.waitUntil(15_000) { Api.cacheGet("home:cn:8") != null }
        scenario!!.close()
        val now = StubServer.movePrice("sh000001", 2.0)
        val release = holdServer()
        try {
            launch()
            // The server does not answer yet: the board is the cached one.
            waitFor(old); node("宁德时代"); node("银行"); node("新能源汽车5月销量同比增长")
        } finally { release() }
        waitFor(fmtNum(now))
        waitGone(old)
    }

    @Test fun newsViewAllOpensListThenDetail() {
        launch()
        waitFor(t("news"))
        // The third "view all" is the news section's (after gainers and losers).
        click(t("viewAll") + " ›", index = 2)
        // The list holds older items than the home's five.
        click("银行业一季度净息差保持稳定")
        waitFor("监管数据显示银行业净息差总体稳定，资产质量保持平稳。")
        node("金融时报 · 2025-06-11 19:30"); node(t("newsDetail"))
    }

    @Test fun quotesTabSortsOrdersPagesAndFiltersBoard() {
        launch()
        tab("quotes")
        waitFor("宁德时代")
        above("宁德时代", "浦发银行")
        // Ten rows a page (server config): the three weakest of 13 stocks come with "load more".
        absent("隆基绿能")
        click(t("loadMore"))
        waitFor("隆基绿能"); waitGone(t("loadMore")); node("宁德时代")
        click("↓ " + t("orderDesc"))
        waitGone("宁德时代")
        above("隆基绿能", "贵州茅台")
        click(t("amount"))
        val least = Api.get("/api/app/list?sort=volume&order=asc&size=1&lang=cn").json!!.getJSONArray("items").getJSONObject(0)
        waitFor(fmtBig(least.getDouble("volume"), "cn"))
        click(t("mktBse"))
        waitFor("艾融软件"); node("诺思兰德")
        waitGone(least.getString("name"))
    }

    @Test fun marketScopeSwitchThenSectorDetailToMember() {
        launch()
        tab("market")
        waitFor(t("upCount")); node(t("downCount")); waitFor("宁德时代")
        click(t("indices"))
        waitFor("深证成指"); waitGone("宁德时代")
        click(t("sectors"))
        click("银行")
        // Sector KPIs, then K-lines by period, then its members.
        waitFor(t("memberCount")); node("4"); node(t("avgPct")); node("BK0475")
        waitGone(t("noData"))
        click(t("weekK"))
        waitGone(t("noData"))
        node(t("members"))
        click("招商银行")
        waitFor(t("keyData")); node("SH600036")
    }

    @Test fun watchAsksSignInThenShowsListFeedAndTicketPushes() {
        StubServer.createUser("13800000401")
        launch()
        tab("watch")
        waitFor(t("needLogin"))
        click(t("signIn"))
        type(t("phoneLabel"), "13800000401")
        click(t("pwdLogin"))
        type(t("pwdLabel"), "secret123")
        click(t("signInAction"), index = 1)
        // Back on the watch tab, signed in: the new user's list and feed.
        waitFor("贵州茅台"); node("宁德时代")
        node(t("watchFeed")); node("宁德时代 进入涨幅榜第1名")
        // Signed in, quotes come over the ticket connection: each row turns live, then moves.
        waitFor("● " + t("liveTag"))
        // The signed-in connection carries the signed-in quotes channel, not the public one it had before.
        assertTrue(rtChannels().contains(false to "room:quotes"))
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(t("liveTag"))).fetchSemanticsNodes().size == 2 }
        assertTrue(rtChannels().contains(false to "room:quote:sh600519"))
        val p = StubServer.movePrice("sh600519", 1.0)
        waitFor(fmtNum(p))
    }

    @Test fun stockDetailChartsDepthWatchLiveQuoteThenFullChart() {
        launch(StubServer.createUser("13800000402"))
        click("比亚迪")
        waitFor(t("keyData")); node("SZ002594"); node(t("amp"))
        node(t("depth")); node(t("sell") + "5"); node(t("buy") + "1")
        // Intraday, then the day K-line with formula marks, week and month without.
        absent("B")
        click(t("dayK"))
        waitFor("B")
        click(t("weekK"))
        waitGone("B"); waitGone(t("noData"))
        click(t("monthK"))
        waitGone(t("noData"))
        // The watch state is known once the period bar carries its watch action (besides the tab of that name).
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(t("watch"))).fetchSemanticsNodes().size == 2 }
        click("☆")
        waitFor("★"); node(t("unwatch"))
        waitFor(t("liveTag"))
        val p = StubServer.movePrice("sz002594", 1.0)
        waitFor(fmtNum(p))
        // Full-screen chart: side panel with depth and key data, periods, back.
        click("⤢")
        waitFor(t("chartZhint")); node("‹ " + t("back")); node(t("depth")); node(t("sell") + "5"); node(t("keyData"))
        absent("B")
        click(t("dayK"))
        waitFor("B")
        click(t("weekK"))
        waitGone("B")
        click("‹ " + t("back"))
        waitGone(t("chartZhint"))
        node(t("chartFull") + " ⤢")
    }

    @Test fun searchOpensStockThenAnnouncementDetail() {
        launch()
        click("⌕")
        // The whole text is the query: "S&P" matches nothing (cut at "&", "S" would match every code).
        type(t("search"), "S&P")
        waitFor(t("empty")); absent("浦发银行")
        type(t("search"), "600000")
        click("浦发银行")
        waitFor(t("keyData")); node("SH600000")
        node(t("annTitle"))
        click("浦发银行2025年第一季度报告")
        waitFor("本公司2025年第一季度实现营业收入与净利润稳步增长。")
        node("浦发银行 · 2025-06-10")
    }
}
