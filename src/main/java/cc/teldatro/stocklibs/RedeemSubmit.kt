/*
 * Trims the redeem code and posts it off the main thread, then fills the caller's success or error
 * state; a blank server message falls back to L's text for "redeemOk" or "loadFail".
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POST a redeem code; on success notify [Nav.loginChanged] and show the server's message. */
internal suspend fun submitRedeem(
    busy: MutableState<Boolean>, err: MutableState<String>, ok: MutableState<String>,
    code: MutableState<String>, nav: Nav, lang: String,
) {
    busy.value = true; err.value = ""; ok.value = ""
    val r = withContext(Dispatchers.IO) {
        Api.post("/api/app/redeem", Api.body("code" to code.value.trim()))
    }
    // Set back before branching, so busy drops on both outcomes.
    busy.value = false
    if (r.ok && r.json?.optBoolean("ok") == true) {
        ok.value = r.json?.optString("message").orEmpty()
            .ifEmpty { L.get("redeemOk", lang) }
        nav.loginChanged()
    } else {
        err.value = r.json?.optString("message").orEmpty()
            .ifEmpty { L.get("loadFail", lang) }
    }
}
