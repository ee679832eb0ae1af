package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState

/**
 * Sends both current values as typed, without trimming. With the charge states given, the charge
 * mode ("free" / "points") goes along, and in points mode the points typed (left out when empty).
 */
suspend fun submitFormula(fcode: MutableState<String>, verify: MutableState<String>, free: MutableState<Boolean>? = null, points: MutableState<String>? = null): Api.Res = Api.post(
    "/api/app/formula/submit",
    Api.body("code" to fcode.value, "verify_code" to verify.value,
        "charge_mode" to free?.let { if (it.value) "free" else "points" },
        "license_points" to points?.value?.toIntOrNull()?.takeIf { free?.value == false }),
)
