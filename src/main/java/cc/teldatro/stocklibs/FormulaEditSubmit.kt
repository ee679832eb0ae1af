package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState

/**
 * Sends both current values as typed, without trimming.
 */
suspend fun submitFormula(fcode: MutableState<String>, verify: MutableState<String>): Api.Res = Api.post(
    "/api/app/formula/submit",
    Api.body("code" to fcode.value, "verify_code" to verify.value),
)
