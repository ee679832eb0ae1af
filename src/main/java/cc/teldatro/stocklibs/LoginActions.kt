package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Actions of the hoisted LoginScreenContent: the same checks, endpoints and bodies as the local
// functions in LoginScreen, working on the caller's MutableStates.

private fun loginClean(s: String) = s.replace(" ", "").replace("-", "").trim()

// 11 digits starting with 1 then 3–9, after spaces, dashes and a "+86" are stripped; for email
// only an "@" is required.
private fun loginAcctOk(isPhone: Boolean, acct: String) =
    if (isPhone) Regex("^1[3-9]\\d{9}$").matches(loginClean(acct).removePrefix("+86")) else acct.trim().contains("@")

private fun loginAcctFor(isPhone: Boolean, acct: String) =
    if (isPhone) loginClean(acct).removePrefix("+86") else acct.trim()

/** Switches between phone and email, clearing the account, code, messages and countdown. */
internal fun switchSrc(
    s: String, src: MutableState<String>, acct: MutableState<String>, code: MutableState<String>,
    err: MutableState<String>, okMsg: MutableState<String>, cooldown: MutableState<Int>,
) {
    src.value = s
    acct.value = ""
    code.value = ""
    err.value = ""
    okMsg.value = ""
    cooldown.value = 0
}

/** 发码：POST /auth/send-code {phone|email, scene}；成功后 cooldown = 60。 */
internal fun sendCode(
    isPhone: Boolean, lang: String, scope: CoroutineScope, acct: MutableState<String>,
    err: MutableState<String>, scene: String, busy: MutableState<Boolean>, okMsg: MutableState<String>,
    cooldown: MutableState<Int>,
) {
    if (!loginAcctOk(isPhone, acct.value)) { err.value = L.get(if (isPhone) "phoneBad" else "emailBad", lang); return }
    scope.launch {
        busy.value = true; err.value = ""; okMsg.value = ""
        val id = loginAcctFor(isPhone, acct.value)
        val body = Api.body(if (isPhone) ("phone" to id) else ("email" to id), "scene" to scene)
        val r = withContext(Dispatchers.IO) { Api.post("/auth/send-code", body) }
        busy.value = false
        if (r.ok && r.json?.optBoolean("ok") == true) {
            okMsg.value = r.json?.optString("message").orEmpty().ifEmpty { L.get(if (isPhone) "sentCodePhone" else "sentCode", lang) }
            // The caller owns the countdown effect, as LoginScreen's LaunchedEffect(cooldown).
            cooldown.value = 60
        } else {
            err.value = r.json?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) }
        }
    }
}

/**
 * Login, register or reset by tab ("in" | "up" | "forgot"); POST /{phone|email}/login|register|reset.
 * A registration then logs in with the password. A token is stored, then the login change is
 * announced and the screen popped.
 */
internal fun submit(
    isPhone: Boolean, lang: String, needPwd: Boolean, needCode: Boolean, scope: CoroutineScope,
    acct: MutableState<String>, err: MutableState<String>, password: MutableState<String>,
    code: MutableState<String>, tab: MutableState<String>, agree: MutableState<Boolean>,
    busy: MutableState<Boolean>, okMsg: MutableState<String>, nickname: MutableState<String>,
    byPwd: MutableState<Boolean>, nav: Nav,
) {
    if (!loginAcctOk(isPhone, acct.value)) { err.value = L.get(if (isPhone) "phoneBad" else "emailBad", lang); return }
    if (needPwd && password.value.length < 6) { err.value = L.get("pwdTooShort", lang); return }
    if (needCode && code.value.isBlank()) { err.value = L.get("codeField", lang); return }
    if (tab.value == "up" && !agree.value) { err.value = L.get("agreeFirst", lang); return }
    fun finish(token: String) {
        Api.token = token
        nav.loginChanged()
        nav.pop()
        nav.toast(L.get("done", lang))
    }
    scope.launch {
        busy.value = true; err.value = ""; okMsg.value = ""
        val key = if (isPhone) "phone" else "email"
        val id = loginAcctFor(isPhone, acct.value)
        val t = tab.value
        val r = withContext(Dispatchers.IO) {
            val body = JSONObject().put(key, id)
            when (t) {
                "up" -> Api.post("/$key/register", body.put("code", code.value).put("password", password.value).put("nickname", nickname.value))
                "forgot" -> Api.post("/$key/reset", body.put("code", code.value).put("password", password.value))
                else -> if (byPwd.value) Api.post("/$key/login", body.put("password", password.value))
                        else Api.post("/$key/login", body.put("code", code.value))
            }
        }
        if (!r.ok || r.json?.optBoolean("ok") != true) {
            busy.value = false
            err.value = r.json?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) }
            return@launch
        }
        if (t == "forgot") {
            // Back to code login on the login tab, with the success message.
            busy.value = false
            tab.value = "in"; byPwd.value = false; err.value = ""
            okMsg.value = L.get("resetDone", lang)
            password.value = ""; code.value = ""
            return@launch
        }
        val token = if (t == "up") {
            // 注册成功后用密码登录拿 token
            val lr = withContext(Dispatchers.IO) { Api.post("/$key/login", JSONObject().put(key, id).put("password", password.value)) }
            lr.json?.optString("token").orEmpty()
        } else r.json?.optString("token").orEmpty()
        busy.value = false
        if (token.isNotEmpty()) finish(token) else err.value = L.get("loadFail", lang)
    }
}
