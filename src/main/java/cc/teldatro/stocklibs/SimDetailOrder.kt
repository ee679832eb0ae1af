/*
 * Splits a stock code into a market and its digits, places the order on the IO dispatcher, then
 * always toasts the server message or a localized fallback.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitSimOrder(
    code: String,
    nav: Nav,
    busy: MutableState<Boolean>,
    id: String,
    side: String,
    qty: Int,
    price: Double,
    lang: String,
    showOrder: MutableState<Boolean>,
    tick: MutableState<Int>,
) {
    busy.value = true
    val digits = code.filter { it.isDigit() }
    val m = code.lowercase()
    // For example, "sz000001" and "300750" map to SZ, while "sh600000" and "600000" map to SH.
    val market = if (m.startsWith("sz") || code.startsWith("3") || code.startsWith("0")) "SZ" else "SH"
    val res = withContext(Dispatchers.IO) { placeOrder(id, side, market, digits, qty, price) }
    busy.value = false
    nav.toast((res.json?.optString("message") ?: "").ifEmpty { L.get("loadFail", lang) })
    // On failure the dialog stays open and the tick is unchanged.
    if (res.ok && res.json?.optBoolean("ok") == true) {
        showOrder.value = false
        tick.value = tick.value + 1
    }
}
