/*
 * Sends the three password fields to the server on the IO dispatcher and reports the outcome only
 * through the caller's Compose states, so the screen reacts to busy, error and success without
 * further wiring.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POST a password change; show the server's message on success (clearing the fields)
 *  or its failure message. */
internal suspend fun submitPasswordChange(
    busy: MutableState<Boolean>, err: MutableState<String>, ok: MutableState<String>,
    old: MutableState<String>, nw: MutableState<String>, again: MutableState<String>,
    lang: String,
) {
    // Both messages are cleared first, so text from an earlier attempt never lingers beside the
    // new result.
    busy.value = true; err.value = ""; ok.value = ""
    val r = withContext(Dispatchers.IO) {
        Api.post("/api/app/password", Api.body(
            "old_password" to old.value,
            "new_password" to nw.value,
            "new_password2" to again.value))
    }
    busy.value = false
    if (r.ok && r.json?.optBoolean("ok") == true) {
        ok.value = r.json?.optString("message").orEmpty()
            .ifEmpty { L.get("pwdOk", lang) }
        old.value = ""; nw.value = ""; again.value = ""
    } else {
        err.value = r.json?.optString("message").orEmpty()
            .ifEmpty { L.get("loadFail", lang) }
    }
}
