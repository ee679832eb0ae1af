/*
 * Holds UI tests of sign-in and the account pages, driven through AppTest's text-based helpers
 * against the stub server. Each test signs in through the screens, or creates a user on the stub
 * and launches with its token. Server-side results are checked with direct Api calls, and the
 * stub's hooks supply the sent codes, the last order number and the payment state.
 */
package cc.teldatro.stocklibs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import cc.teldatro.stocklibs.stub.StubServer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Sign-in, the Mine tab and the account pages. */
class AccountTest : AppTest() {
    /** Signed in as a new user (phone [phone], nickname 用户 + last four digits), on the Mine tab. */
    private fun mine(phone: String): String {
        // The stub creates the user and returns its token. Later tests sign in with this user's
        // password, secret123.
        val token = StubServer.createUser(phone)
        launch(token)
        tab("mine")
        // Seeing the nickname confirms the account card has loaded, for example phone 13800000031
        // shows 用户0031.
        waitFor("用户" + phone.takeLast(4))
        return token
    }

    @Test fun phoneCodeSignInAfterBadPhone() {
        launch()
        tab("mine")
        click(t("signIn"))
        type(t("phoneLabel"), "12345")
        click(t("sendCode"))
        // The five-digit number must be rejected with the phone error before the valid number
        // replaces it.
        waitFor(t("phoneBad"))
        type(t("phoneLabel"), "13800000021")
        click(t("sendCode"))
        // The stub records each code it sends, so polling for it waits until the request has
        // reached the server.
        compose.waitUntil(15_000) { StubServer.lastCode("13800000021") != null }
        type(t("codeField"), StubServer.lastCode("13800000021")!!)
        // Index 1 picks the second clickable node with this label, because the first one is
        // another element with the same text.
        click(t("signInAction"), index = 1)
        waitFor("用户0021")
        assertTrue(Api.loggedIn)
    }

    @Test fun emailRegisterThenResetAndPasswordSignIn() {
        val mail = "amy@example.com"
        launch()
        tab("mine")
        click(t("signIn"))
        click(t("signUpAction"))
        click(t("emailLabel"))
        type(t("emailLabel"), mail)
        click(t("sendCode"))
        // Codes are looked up by purpose, so the register code and the later reset code for the
        // same address stay apart.
        compose.waitUntil(15_000) { StubServer.lastCode(mail, "register") != null }
        type(t("codeField"), StubServer.lastCode(mail, "register")!!)
        type(t("nickLabel"), "Amy")
        type(t("pwdLabel"), "secret123")
        click(t("signUpAction"), index = 1)
        waitFor(t("avatarHint")); node("Amy")
        click(t("signOut"))
        waitFor(t("signInHint"))
        click(t("signIn"))
        click(t("forgot"))
        click(t("emailLabel"))
        type(t("emailLabel"), mail)
        click(t("sendCode"))
        compose.waitUntil(15_000) { StubServer.lastCode(mail, "reset") != null }
        type(t("codeField"), StubServer.lastCode(mail, "reset")!!)
        type(t("newPwd"), "newpass1")
        click(t("resetPwd"))
        waitFor(t("resetDone"))
        // Switches the form to password sign-in, where the new password has to work.
        click(t("pwdLogin"))
        type(t("pwdLabel"), "newpass1")
        click(t("signInAction"), index = 1)
        waitFor(t("avatarHint")); node("Amy")
        assertTrue(Api.loggedIn)
    }

    @Test fun mineShowsAccountThenSignsOut() {
        mine("13800000031")
        // Stat strip of a new user: 50 sign-up points, 2 watched stocks, 0 own formulas.
        node(t("pointsBalance")); node("50"); node("2"); node("0")
        listOf("member", "messages", "orders", "profile", "password").forEach { node(t(it)) }
        click(t("signOut"))
        waitFor(t("signInHint"))
        assertFalse(Api.loggedIn)
    }

    @Test fun avatarPickedIsUploadedAndShown() {
        mine("13800000041")
        // The avatar shows the nickname's first character. Clicking it must start a content
        // picker, which is asserted below.
        click("用")
        var activity: Activity? = null
        scenario!!.onActivity { activity = it }
        val started = shadowOf(activity!!).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val png = File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "a.png")
        png.writeBytes(java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="))
        // The written file is returned as the picker's result through a file URI, as if the user
        // had chosen it.
        shadowOf(activity!!).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // Decoding, upload and the image fetch are slow on a cold, busy machine.
        waitFor(t("avatarOk"), timeout = 45_000)
        // The initial gives way to the stored image.
        waitGone("用")
        // The server must now hold a stored avatar path under /media/avatar/.
        val user = Api.get("/api/app/account?lang=cn").json!!.getJSONObject("user")
        assertTrue(user.getString("avatar").startsWith("/media/avatar/"))
    }

    @Test fun membershipBuyWaitsUnpaidUntilPaid() {
        mine("13800000051")
        click(t("member"))
        waitFor("VIP会员")
        click(t("memberBuy"))
        click(t("payOpen"))
        // One status poll has answered: still unpaid.
        waitFor(t("payWaiting") + " (3s)")
        // markPaid returns true for a known order. The next status poll then sees payment, and the
        // expiry line appears as a substring match.
        assertTrue(StubServer.markPaid(StubServer.lastOrderNo()!!))
        waitFor(t("memberExpires"), substring = true)
    }

    @Test fun pointsShowRecordsAndRechargeOpensPay() {
        mine("13800000061")
        click(t("points"))
        // A new user has one record, the 50 sign-up points, and a balance of 50.
        waitFor("注册赠送"); node("+50"); node("50")
        click(t("pointsRecharge"))
        click("¥10.00")
        waitFor(t("payOpen"))
        // The dialog must show the exact order the stub just created.
        node(t("payOrderNo") + " " + StubServer.lastOrderNo())
        click(t("payOpen"))
        waitFor(t("payWaiting") + " (3s)")
        click(t("payClose"))
        waitGone(t("payTitle"))
    }

    @Test fun redeemCodeWorksOnce() {
        mine("13800000071")
        click(t("points"))
        click(t("redeemCode"))
        type(t("redeemCode"), "WELCOME100")
        click(t("redeem"))
        // The first use credits 100 points. The second use of the same code is refused.
        waitFor("兑换成功，获得100积分")
        click(t("redeem"))
        waitFor("兑换码已被使用")
        back()
        // The balance now reads 50 + 100 = 150.
        waitFor("150")
    }

    @Test fun ordersListShowsPurchases() {
        val token = StubServer.createUser("13800000081")
        // Setting the token makes the following post authenticated as the new user before the app
        // starts.
        Api.token = token
        // Package 500 appears in the list as 充值500积分 costing ¥50.00, and it is marked paid before
        // launch.
        val no = Api.post("/api/app/points/recharge", Api.body("package" to 500)).json!!.getString("order_no")
        StubServer.markPaid(no)
        launch(token)
        tab("mine")
        waitFor(t("avatarHint"))
        click(t("orders"))
        waitFor("充值500积分")
        node(no, substring = true); node("¥50.00"); node("paid")
    }

    @Test fun openingMessageMarksItReadAndMarkAll() {
        mine("13800000091")
        click(t("messages"))
        // A new user starts with two unread messages. Opening one leaves 1, and marking all read
        // brings the server's count to 0.
        waitFor("2")
        click("欢迎使用")
        waitFor("感谢注册，已赠送积分。")
        waitFor("1")
        click(t("markRead"))
        waitGone(t("markRead"))
        assertEquals(0, Api.get("/api/app/messages?lang=cn").json!!.getInt("unread"))
    }

    @Test fun myFormulasSubscriptionsFavoritesShowServerItems() {
        val token = StubServer.createUser("13800000101")
        Api.token = token
        // A formula submitted through the API must show up under my formulas with the status
        // reviewing.
        Api.post("/api/app/formula/submit", Api.body("code" to "MY1", "verify_code" to "C>MA5", "name" to "我的突破"))
        launch(token)
        tab("mine")
        // Mine reloads the account on each return; the menu rows move until its card is back.
        waitFor(t("avatarHint"))
        click(t("myFormulas"))
        waitFor("我的突破"); node("reviewing")
        back(); waitFor(t("avatarHint"))
        click(t("subscriptions"))
        waitFor("均线金叉"); node(t("official"))
        back(); waitFor(t("avatarHint"))
        click(t("favorites"))
        waitFor("强势龙头"); node("放量突破"); node("信号很及时")
    }

    @Test fun profileNicknameAndPasswordChange() {
        mine("13800000111")
        click(t("profile"))
        waitFor("用户0111")
        type(t("nickLabel"), "Alice")
        click(t("save"))
        waitFor(t("profileOk"))
        back()
        waitFor("Alice")
        click(t("password"))
        // A wrong old password gets the server's 密码错误 message. The retry uses the real one,
        // secret123.
        type(t("oldPwd"), "wrong12")
        type(t("newPwd"), "newpass1")
        type(t("newPwdAgain"), "newpass1")
        click(t("save"))
        waitFor("密码错误")
        type(t("oldPwd"), "secret123")
        click(t("save"))
        waitFor(t("pwdOk"))
        // This signs in directly through the API. Afterwards only the new password returns a
        // token.
        val login = { p: String -> Api.post("/phone/login", JSONObject().put("phone", "13800000111").put("password", p)).json!! }
        assertTrue(login("newpass1").optString("token").isNotEmpty())
        assertFalse(login("secret123").optBoolean("ok"))
    }
}
