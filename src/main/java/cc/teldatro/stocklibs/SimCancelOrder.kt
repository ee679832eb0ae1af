package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Cancels an open order of a portfolio; the order carries its portfolio_id (SimDetailScreen adds it).
internal suspend fun cancelOrder(
    nav: Nav,
    busy: MutableState<Boolean>,
    order: JSONObject,
    lang: String,
    tick: MutableState<Int>,
) {
    busy.value = true
    val res = withContext(Dispatchers.IO) {
        Api.post("/api/app/sim/cancel", Api.body(
            "portfolio_id" to order.optString("portfolio_id"),
            "order_id" to order.opt("id"),
        ))
    }
    busy.value = false
    // Toasts on success and failure alike, as submitSimOrder does.
    nav.toast((res.json?.optString("message") ?: "").ifEmpty { L.get("loadFail", lang) })
    if (res.ok && res.json?.optBoolean("ok") == true) tick.value = tick.value + 1
}
