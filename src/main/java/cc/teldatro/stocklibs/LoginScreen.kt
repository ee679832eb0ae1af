/*
 * Sign-in, sign-up and password reset by phone or email are handled in one composable, where the
 * tab, method and byPwd states decide which fields show and which endpoint is called. sendCode and
 * submit first check input locally, then launch coroutines on the remembered scope that run
 * Api.post on Dispatchers.IO and write the outcome back into busy, err and okMsg. A login that
 * returns a token, or a sign-up followed by its automatic password login, hands the token to
 * finish, which stores it and then tells nav about it. A cooldown counter, ticked down once a
 * second by a LaunchedEffect, blocks resending a code for 60 seconds after a send succeeds.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 手机/邮箱 + 密码/验证码 的登录、注册与找回密码。
// 登录成功后保存 token，通知登录状态变化并返回上一页。
@Composable
fun LoginScreen(nav: Nav, lang: String) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()

    // All of this state lives in remember, not rememberSaveable, so it is lost if the activity is
    // recreated.
    var tab by remember { mutableStateOf("in") }        // in | up | forgot
    var method by remember { mutableStateOf("phone") }  // phone | email
    var byPwd by remember { mutableStateOf(false) }     // 登录处 验证码 ⇄ 密码
    var acct by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var agreeRegister by remember { mutableStateOf(true) }
    var showPwd by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    var okMsg by remember { mutableStateOf("") }
    // Seconds left before another code may be requested; while it is above zero the send button is
    // disabled.
    var cooldown by remember { mutableStateOf(0) }

    val isPhone = method == "phone"
    // 注册/找回总要验证码和密码；登录时二者按 byPwd 取其一
    val needCode = tab != "in" || !byPwd
    // For example, tab "in" with byPwd false gives needCode true and needPwd false, so only the
    // code field shows and login posts the code.
    val needPwd = tab != "in" || byPwd
    // Sent with /auth/send-code and worked out from the current tab, so a code requested on the
    // reset view is sent with the scene "reset".
    val scene = when (tab) { "up" -> "register"; "forgot" -> "reset"; else -> "login" }
    // Keyed on cooldown, so each decrement restarts the effect for another one-second wait; 60
    // counts down to 0 and then stops. The countdown also stops if the screen leaves composition.
    LaunchedEffect(cooldown) { if (cooldown > 0) { kotlinx.coroutines.delay(1000); cooldown -= 1 } }

    val isLogin = tab == "in"
    val isReg = tab == "up"
    val isForgot = tab == "forgot"

    // Strips every space and hyphen, e.g. "138-0000 0000" becomes "13800000000".
    fun clean(s: String) = s.replace(" ", "").replace("-", "").trim()
    // After cleaning and dropping a leading "+86", it needs exactly 11 digits: 1, then 3 to 9,
    // then nine more; "+86 139 1234 5678" passes and "12012345678" fails.
    fun phoneOk() = Regex("^1[3-9]\\d{9}$").matches(clean(acct).removePrefix("+86"))
    // An email only has to contain "@" somewhere after trimming.
    fun acctOk() = if (isPhone) phoneOk() else acct.trim().contains("@")
    // Produces the same normalized form that phoneOk checked, so the server gets 11 bare digits
    // without "+86".
    fun acctFor() = if (isPhone) clean(acct).removePrefix("+86") else acct.trim()

    // The token is stored in Api.token before loginChanged runs; the screen then pops and shows
    // the "done" toast.
    fun finish(token: String) {
        Api.token = token
        nav.loginChanged()
        nav.pop()
        nav.toast(L.get("done", lang))
    }

    // Only messages are cleared, so the account, code and password typed so far carry across tabs;
    // returning to login also resets it to code login.
    fun switch(t: String) {
        tab = t
        err = ""
        okMsg = ""
        if (t == "in") byPwd = false
    }

    // Clears the account and code along with the cooldown, so a code can be requested at once for
    // the new channel; the password and tab stay.
    fun switchSrc(s: String) {
        method = s
        acct = ""
        code = ""
        err = ""
        okMsg = ""
        cooldown = 0
    }

    // 发码：按当前场景（login/register/reset）发到手机或邮箱。
    fun sendCode() {
        // A bad account sets the error and returns before any request or busy flag.
        if (!acctOk()) { err = L.get(if (isPhone) "phoneBad" else "emailBad", lang); return }
        scope.launch {
            busy = true; err = ""; okMsg = ""
            val body = Api.body(if (isPhone) ("phone" to acctFor()) else ("email" to acctFor()), "scene" to scene)
            val r = withContext(Dispatchers.IO) { Api.post("/auth/send-code", body) }
            busy = false
            // Success needs both a good HTTP result and a JSON "ok" of true; a missing body counts
            // as failure.
            if (r.ok && r.json?.optBoolean("ok") == true) {
                // The server's message is preferred; the localized text is used only when it is
                // absent or empty.
                okMsg = r.json?.optString("message").orEmpty().ifEmpty { L.get(if (isPhone) "sentCodePhone" else "sentCode", lang) }
                cooldown = 60
            } else {
                // The cooldown is not started on failure, so the user can retry at once.
                err = r.json?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) }
            }
        }
    }

    // Checks run in order (account, password of at least 6 characters if needed, non-blank code if
    // needed, agreement on sign-up) and the first failure sets err and stops; code login with an
    // empty password passes because needPwd is false.
    fun submit() {
        if (!acctOk()) { err = L.get(if (isPhone) "phoneBad" else "emailBad", lang); return }
        if (needPwd && password.length < 6) { err = L.get("pwdTooShort", lang); return }
        if (needCode && code.isBlank()) { err = L.get("codeField", lang); return }
        if (tab == "up" && !agreeRegister) { err = L.get("agreeFirst", lang); return }
        scope.launch {
            busy = true; err = ""; okMsg = ""
            val key = if (isPhone) "phone" else "email"
            val id = acctFor()
            // The tab is captured at launch, so switching tabs during the request does not change
            // which branch handles the reply.
            val submitted = tab
            val r = withContext(Dispatchers.IO) {
                // Each branch adds its fields to this same object through chained put calls.
                val body = JSONObject().put(key, id)
                when (submitted) {
                    "up" -> Api.post("/$key/register", body.put("code", code).put("password", password).put("nickname", nickname))
                    "forgot" -> Api.post("/$key/reset", body.put("code", code).put("password", password))
                    else -> if (byPwd) Api.post("/$key/login", body.put("password", password))
                            else Api.post("/$key/login", body.put("code", code))
                }
            }
            // On failure the typed fields are kept, so the user can correct them and resubmit.
            if (!r.ok || r.json?.optBoolean("ok") != true) {
                busy = false
                err = r.json?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) }
                return@launch
            }
            if (submitted != "up") {
                // A reset returns no token. okMsg is set after switch("in") because switch clears
                // it, and the password and code are wiped before the user logs in again.
                if (submitted == "forgot") {
                    busy = false
                    switch("in")
                    okMsg = L.get("resetDone", lang)
                    password = ""
                    code = ""
                    return@launch
                }
                // A login reply that is ok but has no token is still shown as a generic load
                // failure.
                val token = r.json?.optString("token").orEmpty()
                busy = false
                if (token.isNotEmpty()) finish(token) else err = L.get("loadFail", lang)
                return@launch
            }
            // 注册成功后用密码登录拿 token
            val lr = withContext(Dispatchers.IO) { Api.post("/$key/login", JSONObject().put(key, id).put("password", password)) }
            busy = false
            val token = lr.json?.optString("token").orEmpty()
            if (token.isNotEmpty()) finish(token) else err = L.get("loadFail", lang)
        }
    }

    // The same label serves as the page heading and the submit button text.
    val submitLabel = when { isReg -> L.get("signUpAction", lang); isForgot -> L.get("resetPwd", lang); else -> L.get("signInAction", lang) }
    // The "+86" prefix is passed only to the phone input.
    val leading: (@Composable () -> Unit)? = if (method == "phone") {
        { Text("+86", fontSize = 13.sp, color = cs.onSurfaceVariant) }
    } else null

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 16.dp)
    ) {
        // Brand
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrandMark(cs.primary, cs.primary, 26.dp)
            Spacer(Modifier.width(8.dp))
            Text(L.get("brandName", lang), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = cs.onBackground)
        }
        Spacer(Modifier.height(22.dp))
        Text(submitLabel, fontSize = 26.sp, fontWeight = FontWeight.Bold, color = cs.onBackground)
        Spacer(Modifier.height(6.dp))
        Text(L.get("authSub", lang), fontSize = 12.5.sp, color = cs.onSurfaceVariant)
        Spacer(Modifier.height(18.dp))

        // Tabs: 登录/注册 分段；忘记密码为子视图（仅"← 返回 · 登录"）
        if (isForgot) {
            // The reset view shows this back link instead of the sign-in and sign-up segments.
            Text("← ${L.get("back", lang)} · ${L.get("signInAction", lang)}",
                modifier = Modifier.clickable { switch("in") },
                color = cs.primary, fontSize = 13.sp)
        } else {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(cs.surfaceVariant.copy(alpha = 0.45f))
                    .padding(4.dp)
            ) {
                // Only "in" and "up" are segments; "forgot" is reached from the link below the
                // card.
                listOf("in" to L.get("signInAction", lang), "up" to L.get("signUpAction", lang)).forEach { (k, l) ->
                    val sel = tab == k
                    Box(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(9.dp))
                            .background(if (sel) cs.primary else cs.surfaceVariant.copy(alpha = 0f))
                            .clickable { switch(k) }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) { Text(l, fontSize = 14.sp, fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal, color = if (sel) cs.onPrimary else cs.onSurfaceVariant) }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        CardBox(Modifier.padding(horizontal = 0.dp)) {
            if (okMsg.isNotEmpty()) Text(okMsg, color = cs.primary, fontSize = 13.sp)
            if (err.isNotEmpty()) Text(err, color = cs.error, fontSize = 13.sp)

            // 手机/邮箱
            if (isPhone) {
                StockLibsInput(
                    value = acct, onValueChange = { acct = it; err = "" },
                    label = L.get("phoneLabel", lang), placeholder = "13800000000",
                    keyboard = KeyboardType.Phone,
                    leading = leading
                )
            } else {
                StockLibsInput(
                    value = acct, onValueChange = { acct = it; err = "" },
                    label = L.get("emailLabel", lang), placeholder = "you@example.com",
                    keyboard = KeyboardType.Email, imeAction = ImeAction.Next
                )
            }
            // Shows the other channel's label, and tapping it switches to that channel via
            // switchSrc.
            Text(L.get(if (isPhone) "emailLabel" else "phoneLabel", lang),
                modifier = Modifier.padding(top = 8.dp).clickable { switchSrc(if (isPhone) "email" else "phone") },
                color = cs.primary, fontSize = 13.sp)

            // 验证码 + 获取验证码
            if (needCode) {
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An edit that would make the code longer than 6 characters is ignored whole,
                    // so a 7-character paste leaves the old value.
                    StockLibsInput(
                        value = code, onValueChange = { if (it.length <= 6) { code = it; err = "" } },
                        label = L.get("codeField", lang), placeholder = "123456",
                        keyboard = KeyboardType.Number,
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(10.dp))
                    // Shows the remaining seconds, such as "42s", and stays disabled during the
                    // cooldown or any request.
                    StockLibsPrimaryButton(
                        text = if (cooldown > 0) "${cooldown}s" else L.get("sendCode", lang),
                        enabled = cooldown <= 0 && !busy,
                        onClick = { sendCode() },
                        modifier = Modifier
                    )
                }
            }

            // The nickname appears only on sign-up and is not validated; it is sent as typed, even
            // if empty.
            if (isReg) { Spacer(Modifier.height(10.dp)); StockLibsInput(value = nickname, onValueChange = { nickname = it; err = "" }, label = L.get("nickLabel", lang), placeholder = "Alex") }

            // 密码 / 新密码（按上下文显示）
            if (needPwd) {
                Spacer(Modifier.height(10.dp))
                // One password state backs both the login password and the reset's new password;
                // the eye toggle flips showPwd.
                PwField(password, { password = it; err = "" }, if (isForgot) L.get("newPwd", lang) else L.get("pwdLabel", lang), showPwd, { showPwd = !showPwd })
            }
            if (isReg) {
                Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 14.dp)) {
                    // Agreement starts checked; tapping the text also toggles it.
                    Checkbox(checked = agreeRegister, onCheckedChange = { agreeRegister = it; err = "" })
                    Text(L.get("agree", lang), fontSize = 12.sp, color = cs.onSurfaceVariant, modifier = Modifier.clickable { agreeRegister = !agreeRegister })
                }
            }

            Spacer(Modifier.height(14.dp))
            // While busy the button is disabled and shows loading, so a second submit cannot start
            // mid-request.
            StockLibsPrimaryButton(
                text = submitLabel,
                enabled = !busy,
                loading = busy,
                onClick = { submit() },
                modifier = Modifier.fillMaxWidth(),
                disabledText = submitLabel
            )
        }
        Spacer(Modifier.height(14.dp))

        // 登录处：验证码登录 ⇄ 密码登录 · 忘记密码；注册页显示"已有账号？登录"
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            if (isLogin) {
                // Switching login mode clears the code and messages but keeps the password.
                Text(if (byPwd) L.get("codeLogin", lang) else L.get("pwdLogin", lang), modifier = Modifier.clickable { byPwd = !byPwd; err = ""; okMsg = ""; code = "" }, color = cs.primary, fontSize = 13.sp)
                Spacer(Modifier.width(14.dp))
                Text("·", color = cs.onSurfaceVariant, fontSize = 13.sp)
                Spacer(Modifier.width(14.dp))
                // byPwd is reset here explicitly because switch only resets it when returning to
                // "in".
                Text(L.get("forgot", lang), modifier = Modifier.clickable { switch("forgot"); byPwd = false }, color = cs.onSurfaceVariant, fontSize = 13.sp)
            } else if (isReg) {
                Text(L.get("toSignIn", lang), modifier = Modifier.clickable { switch("in") }, color = cs.primary, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
