/*
 * Trims the nickname and posts it on the IO dispatcher, then fills the caller's success or error
 * state.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POST a profile edit (nickname). On success notify [Nav.loginChanged] and show the
 *  server's message. */
internal suspend fun submitProfile(
    busy: MutableState<Boolean>, err: MutableState<String>, ok: MutableState<String>,
    nick: MutableState<String>, nav: Nav, lang: String,
) {
    busy.value = true; err.value = ""; ok.value = ""
    val r = withContext(Dispatchers.IO) {
        Api.post("/api/app/profile", Api.body("nickname" to nick.value.trim()))
    }
    busy.value = false
    // An HTTP success whose body lacks "ok": true, or has no parsable JSON, still takes the error
    // branch.
    if (r.ok && r.json?.optBoolean("ok") == true) {
        ok.value = r.json?.optString("message").orEmpty()
            .ifEmpty { L.get("profileOk", lang) }
        // Reached only after a confirmed success.
        nav.loginChanged()
    } else {
        err.value = r.json?.optString("message").orEmpty()
            .ifEmpty { L.get("loadFail", lang) }
    }
}
