package cc.teldatro.stocklibs

import androidx.compose.ui.test.hasText
import cc.teldatro.stocklibs.stub.StubServer
import java.util.Locale
import org.json.JSONObject
import org.junit.Test

/** Formula detail, formula edit / new, the screener, simulated trading. */
class FormulaTest : AppTest() {
    /** Opens the Mine tab once its account card has loaded, so the menu below no longer moves. */
    private fun mine(signedIn: Boolean = true) {
        tab("mine")
        waitFor(t(if (signedIn) "avatarHint" else "signInHint"))
    }

    /** The "date · code" line of hit [h] in a history row. */
    private fun hitRow(h: JSONObject) = h.getString("date") + " · " + (h.getString("market") + h.getString("symbol")).uppercase(Locale.ROOT)

    @Test fun screenerOpensSignedOutAndRowOpensFormulaPreview() {
        launch()
        mine(signedIn = false)
        click(t("scrTitle"))
        waitFor("均线金叉"); node("超跌反弹")
        click("强势龙头")
        // Signed out: the formula's facts, then the preview notice and its sign-in card instead of hits.
        waitFor("当日涨幅前三")
        waitFor("非会员仅可预览前3条命中", substring = true)
        // Its history, in the section and full screen, leaves out the latest day's hits that the preview holds back.
        val latest = hitRow(Api.get("/api/app/formula?code=F003").json!!.getJSONArray("hits").getJSONObject(0))
        val shown = hitRow(Api.get("/api/app/formula/history-hits?code=F003").json!!.getJSONArray("items").getJSONObject(0))
        waitFor(shown); absent(latest)
        click(t("viewAll") + " ›")
        waitFor("强势龙头 · " + t("historyHits"))
        waitFor(shown); absent(latest)
        back()
        click(t("signIn"))
        waitFor(t("sendCode"))
    }

    @Test fun formulaDetailForMemberShowsLiveHitsMatrixBuyAndHistory() {
        val token = StubServer.createUser("13800000121")
        Api.token = token
        Api.post("/api/app/redeem", Api.body("code" to "VIP7DAYS"))
        launch(token)
        mine()
        click(t("scrTitle"))
        click("强势龙头")
        // A member sees every hit, each with its fresh quote.
        waitFor(t("liveTag"))
        // Stat matrix: hold columns and the newest batch's totals (the server keys them by column index).
        val totals = Api.get("/api/app/formula/stat-matrix?code=F003").json!!.getJSONArray("batches").getJSONObject(0).getJSONObject("totals")
        node(t("statMatrix")); node(t("mxHold").replace("{n}", "10"))
        for (col in listOf("0", "2")) node(fmtPct(totals.getDouble(col)))
        // Buy a license: pay dialog with the stub's order, which stays unpaid.
        click(t("buyLicense"))
        node(t("payOrderNo") + " " + StubServer.lastOrderNo())
        node("¥50.00")
        click(t("payOpen"))
        waitFor(t("payWaiting") + " (3s)")
        click(t("payClose"))
        waitGone(t("payTitle"))
        // Full-screen history hits, the latest day's among them, closed by its own back control.
        val latest = hitRow(Api.get("/api/app/formula?code=F003").json!!.getJSONArray("hits").getJSONObject(0))
        click(t("viewAll") + " ›")
        val title = "强势龙头 · " + t("historyHits")
        waitFor(title)
        node(latest)
        back()
        waitGone(title)
        node(t("statMatrix"))
    }

    @Test fun newFormulaSubmitsWithChargeModeThenEditLoadsIt() {
        launch(StubServer.createUser("13800000122"))
        mine()
        click(t("myFormulas"))
        click("＋ " + t("feNew"))
        type(t("feCode"), "MY01")
        type(t("feVerify"), "X1")
        click(t("fePoints"))
        type(t("fePoints"), "300")
        click(t("feSubmit"))
        // The server's answer.
        waitFor("已提交审核")
        back()
        waitFor("reviewing")
        click(t("feTitle"))
        // The saved formula fills the form, charge mode included.
        waitFor("MY01 · reviewing")
        node("MY01"); node("X1"); node("300")
    }

    @Test fun simCreatePortfolioPlaceFilledAndPendingOrdersCancelPending() {
        launch(StubServer.createUser("13800000123"))
        mine()
        click(t("sim"))
        waitFor(t("simEmpty"))
        click("＋ " + t("simNew"))
        type(t("simName"), "短线")
        click(t("simCreate"))
        waitGone(t("simCreate"))
        click("短线")
        waitFor(t("simPositions"))
        val last = Api.get("/api/quotes/quote?code=sh600000").json!!.getDouble("last")
        fun order(qty: String, price: Double) {
            if (compose.onAllNodes(hasText(t("simQty"))).fetchSemanticsNodes().isEmpty()) click("＋ " + t("simPlace"))
            type(t("simCode"), "600000")
            type(t("simQty"), qty)
            type(t("simPrice"), String.format(Locale.ROOT, "%.2f", price))
            // The order button (index 1) follows the buy/sell bar's "buy" pill.
            click(t("buy"), index = 1)
        }
        order("150", last + 1)
        waitFor(t("simQtyBad"))
        order("100", last + 1)
        waitFor(fmtNum(last) + " · filled")
        order("100", last * 0.9)
        waitFor(" · pending", substring = true)
        click(t("cancelOrder"))
        waitFor(" · cancelled", substring = true)
        waitGone(t("cancelOrder"))
    }
}
