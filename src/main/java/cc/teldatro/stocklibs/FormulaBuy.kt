/*
 * Requests a payment order for a formula off the main thread, setting the busy flag around the
 * call, then stores the pending order or toasts the server message.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 下单获取支付订单。 */
suspend fun runFormulaBuy(
  f: FormulaBrief,
  nav: Nav,
  buyBusy: MutableState<Boolean>,
  spec: MutableState<String>,
  pending: MutableState<PayOrder?>,
  lang: String,
) {
  buyBusy.value = true
  val res = withContext(Dispatchers.IO) { fetchFormulaResult(f, spec) }
  buyBusy.value = false
  if (res.ok && res.json?.optBoolean("ok") == true) {
    val amount = res.json?.optDouble("amount_cny") ?: 0.0
    // A missing amount shows as ¥0.00, and 12.5 shows as ¥12.50.
    pending.value = payOrderOf(res.json!!, f.name, "¥" + String.format("%.2f", amount))
  } else nav.toast((res.json?.optString("message") ?: "").ifEmpty { L.get("loadFail", lang) })
}
