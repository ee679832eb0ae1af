/*
 * Shows a payment dialog that moves one order through string-named states: "ready" until the user
 * opens payment, "waiting" while the order's paid flag is polled, then "paid" or "expired".
 * PayDialog keeps status and the poll count as remembered Compose state. Opening payment lets
 * Pay.openPay set status through a callback, and a LaunchedEffect keyed on status and order number
 * runs the polling loop. PayHost decides whether any dialog is mounted, and payOrderOf builds the
 * PayOrder it consumes from a JSON order.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Payment UI. One PayDialog parameterised by (title, amount, orderNo, payUrl):
// open pay_url → poll paid every 3s up to 60 → success / expired / close.

@Composable
fun PayDialog(
    lang: String,
    title: String,
    amount: String,
    orderNo: String,
    payUrl: String,
    onDismiss: () -> Unit,
    onPaid: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // "ready" | "waiting" (3s poll x60) | "paid" | "expired"
    var status by remember { mutableStateOf("ready") }
    // Counts completed polls in the current waiting run; the waiting text shows polls * 3 as
    // elapsed seconds, so 5 polls read as 15s.
    var polls by remember { mutableStateOf(0) }

    // Remembered on scope, order number, URL and context, so it is rebuilt only when one of them
    // changes. Resetting polls first makes a retry after expiry count from 0s again.
    val startPay: () -> Unit = remember(scope, orderNo, payUrl, ctx) {
        {
            polls = 0
            scope.launch { Pay.openPay(ctx, orderNo, payUrl) { status = it } }
        }
    }
    // every-3s poll, 60 tries; cancelled when status or order changes.
    LaunchedEffect(status, orderNo) {
        // Any change of status or orderNo restarts this effect, so this check stops polling for
        // every state but "waiting". An empty order number never polls.
        if (status != "waiting" || orderNo.isEmpty()) return@LaunchedEffect
        var i = 0
        // 60 tries at 3 s each give a 180-second window before "expired". The delay comes before
        // each query, so the first check happens 3 s after waiting starts.
        while (i < 60) {
            delay(3000)
            i++
            polls = i
            val r = Pay.status(orderNo)
            // A null response or an absent paid flag reads as unpaid, because optBoolean defaults
            // to false, and the loop keeps going.
            if (r != null && r.optBoolean("paid")) {
                status = "paid"
                // Returning here keeps the coroutine from falling through to the "expired"
                // assignment below.
                return@LaunchedEffect
            }
        }
        status = "expired"
    }
    if (status == "paid") {
        // Runs once for each entry into "paid". If status leaves "paid" within 900 ms, this effect
        // leaves composition and onPaid is not called from here.
        LaunchedEffect(Unit) {
            delay(900) // show "paid" beat before closing
            onPaid()
        }
    }

    // onDismissRequest is ignored while waiting, but the Close button below still calls onDismiss
    // in that state.
    AlertDialog(
        onDismissRequest = { if (status != "waiting") onDismiss() },
        title = { Text(L.get("payTitle", lang)) },
        text = {
            Column {
                Text(title, fontSize = 14.sp, color = cs.onSurface)
                Spacer(Modifier.height(6.dp))
                Text(amount, fontSize = 20.sp, color = cs.primary)
                Spacer(Modifier.height(6.dp))
                Text(
                    L.get("payOrderNo", lang) + " " + orderNo,
                    fontSize = 11.sp,
                    color = cs.onSurfaceVariant
                )
                Spacer(Modifier.height(12.dp))
                // The else branch covers any status string other than the four named states.
                when (status) {
                    "waiting" -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            L.get("payWaiting", lang) + " (" + (polls * 3) + "s)",
                            fontSize = 12.sp,
                            color = cs.onSurfaceVariant
                        )
                    }
                    "paid" -> Text(
                        L.get("payDone", lang),
                        fontSize = 14.sp,
                        color = cs.primary
                    )
                    "expired" -> Text(
                        L.get("payAttemptExpired", lang),
                        fontSize = 12.sp,
                        color = cs.error
                    )
                    "ready" -> Text(
                        L.get("openPayHint", lang),
                        fontSize = 12.sp,
                        color = cs.onSurfaceVariant
                    )
                    else -> Text(
                        L.get("payNotDone", lang),
                        fontSize = 12.sp,
                        color = cs.onSurfaceVariant
                    )
                }
            }
        },
        confirmButton = {
            when (status) {
                "ready" -> Button(onClick = startPay) { Text(L.get("payOpen", lang)) }
                "waiting" -> TextButton(onClick = {
                    // back to ready, which stops the polling
                    status = "ready"
                }) { Text(L.get("payRecheck", lang)) }
                "expired" -> Button(onClick = startPay) { Text(L.get("payRetry", lang)) }
                "paid" -> TextButton(onClick = { onPaid() }) { Text(L.get("payDone", lang)) }
                else -> Button(onClick = startPay) { Text(L.get("payRetry", lang)) }
            }
        },
        dismissButton = {
            if (status != "paid") {
                // Hidden in "paid", so the only ways out of that state are the Done button or the
                // automatic onPaid.
                TextButton(onClick = onDismiss) { Text(L.get("payClose", lang)) }
            }
        }
    )
}

// only the currently-needed dialog mounts; hosts exactly one at a time.
@Composable
fun PayHost(lang: String, order: PayOrder?, onClose: () -> Unit, onPaid: () -> Unit) {
    // A null order mounts nothing, so clearing the order removes whichever dialog was showing.
    val o = order ?: return
    // An empty URL, which payOrderOf produces when pay_url is missing, gets a load-failure dialog
    // instead of PayDialog.
    if (o.url.isEmpty()) {
        AlertDialog(
            onDismissRequest = onClose,
            title = { Text(L.get("payTitle", lang)) },
            text = { Text(L.get("loadFail", lang), fontSize = 13.sp) },
            confirmButton = { TextButton(onClick = onClose) { Text(L.get("payClose", lang)) } }
        )
    } else {
        PayDialog(lang, o.title, o.amount, o.no, o.url, onClose, onPaid)
    }
}

fun payOrderOf(order: JSONObject, title: String, amount: String): PayOrder {
    // If order_no is missing or empty, pay_order_no is used. If both are empty, PayDialog skips
    // polling.
    val no = order.optString("order_no").ifEmpty { order.optString("pay_order_no") }
    // An absent pay_url stays empty rather than going through Pay.abs, so PayHost can detect it.
    val url = order.optString("pay_url").let { if (it.isEmpty()) "" else Pay.abs(it) }
    return PayOrder(no, url, title, amount)
}
