/*
 * Posts a points recharge on the IO dispatcher while busy is set, then stores a payable order in
 * pending or shows a toast.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun rechargeAndNotify(
    pts: Int,
    lang: String,
    bonus: Int,
    price: Double,
    nav: Nav,
    busy: MutableState<Boolean>,
    pending: MutableState<PayOrder?>,
) {
    busy.value = true
    val res = withContext(Dispatchers.IO) { Api.post("/api/app/points/recharge", Api.body("package" to pts)) }
    busy.value = false
    // Success needs both a transport-level ok and a JSON ok flag of true, so a missing JSON body
    // counts as failure.
    if (res.ok && res.json?.optBoolean("ok") == true) {
        val bonusTag = if (bonus > 0) " (+$bonus)" else ""
        // For example, pts 100, bonus 20 and price 9.5 give the label "100 <pointsBalance> (+20)"
        // and the price "¥9.50".
        pending.value = payOrderOf(res.json!!, "$pts ${L.get("pointsBalance", lang)}$bonusTag", "¥%.2f".format(price))
    } else nav.toast(res.json?.optString("message").orEmpty().ifEmpty { L.get("loadFail", lang) })
}
