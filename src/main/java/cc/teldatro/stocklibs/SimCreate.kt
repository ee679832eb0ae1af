/*
 * Wraps one create request in the busy flag, which is set before the post runs on the IO
 * dispatcher and cleared before the result is inspected.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Creates a simulated account; on success closes the dialog and bumps the refresh tick.
internal suspend fun createSim(
    nav: Nav,
    busy: MutableState<Boolean>,
    name: String,
    capital: Double,
    maxPos: Int,
    showNew: MutableState<Boolean>,
    tick: MutableState<Int>,
    lang: String,
) {
    busy.value = true
    val res = withContext(Dispatchers.IO) {
        Api.post("/api/app/sim/create", Api.body(
            "name" to name,
            "capital" to capital,
            "max_positions" to maxPos,
        ))
    }
    busy.value = false
    val j = res.json
    // Success needs a good response and a true ok field in the body; a missing body makes the
    // comparison false.
    if (res.ok && j?.optBoolean("ok") == true) {
        nav.toast(res.json?.optString("message") ?: "")
        showNew.value = false
        tick.value = tick.value + 1
    } else {
        // Uses the localized loadFail text when the message is absent or empty.
        nav.toast((res.json?.optString("message") ?: "").ifEmpty { L.get("loadFail", lang) })
    }
}
