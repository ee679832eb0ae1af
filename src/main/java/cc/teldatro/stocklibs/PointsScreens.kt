/*
 * Four account screens for points and payment: the points balance with its records, the recharge
 * packages, code redemption and the order list. The loading screens share one shape. Remembered
 * state holds the data, loading and failure. A LaunchedEffect keyed on lang and a reload counter
 * runs the request on Dispatchers.IO, and a retry box bumps the counter. A response is accepted
 * only when the transport result is ok and the JSON body's ok flag is true. Writes run as suspend
 * helpers launched in a composition coroutine scope, and these helpers receive the screen's
 * MutableState holders.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Points: balance with the ways to Recharge and Redeem, then the records.
@Composable
fun PointsScreen(nav: Nav, lang: String) {
    val c = MaterialTheme.colorScheme
    // Null until a response passes both checks; once loading ends, the when below draws the
    // failure box whenever this is null.
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Retry counter whose value is only an effect key, so incrementing it is what makes the effect
    // fetch again.
    val reload = remember { mutableStateOf(0) }
    // Runs again when the screen comes back from Recharge or Redeem, so the balance is fresh.
    LaunchedEffect(lang, reload.value) {
        loading.value = true
        val r = withContext(Dispatchers.IO) { pointsRequest(lang) }
        // takeIf keeps the JSON only when the transport and the body's ok flag both pass, so a
        // failed reload sets data back to null and the balance shown before gives way to the
        // failure box.
        data.value = r.json?.takeIf { r.ok && it.optBoolean("ok") }
        loading.value = false
    }
    val d = data.value
    when {
        // The spinner shows only while there is nothing to draw; during a reload that already has
        // data, loading && d == null is false, so the old balance stays on screen until the new
        // one arrives.
        loading.value && d == null -> Box(Modifier.fillMaxSize()) { LoadingBox(L.get("loading", lang)) }
        d == null -> Box(Modifier.fillMaxSize()) { StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reload.value++ } }
        else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            CardBox(Modifier.padding(top = 12.dp)) {
                Column(Modifier.fillMaxWidth().padding(18.dp)) {
                    Text(L.get("pointsBalance", lang), color = c.onSurfaceVariant, fontSize = 12.sp)
                    Spacer(Modifier.height(4.dp))
                    // optInt gives 0 for a missing or non-numeric balance, so such a body shows 0
                    // rather than failing.
                    Text("${d.optInt("balance")}", color = c.onSurface, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(14.dp))
                    // Both buttons carry weight(1f), so they split equally the width left after
                    // the 10 dp spacer.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StockLibsPrimaryButton(text = L.get("pointsRecharge", lang), onClick = { nav.push(Page.Recharge) }, modifier = Modifier.weight(1f))
                        Spacer(Modifier.width(10.dp))
                        OutlinedButton(onClick = { nav.push(Page.Redeem) }, modifier = Modifier.weight(1f)) { Text(L.get("redeemCode", lang)) }
                    }
                }
            }
            SectionTitle(L.get("pointsRecords", lang))
            // The records come from the same response as the balance, so one request fills the
            // whole screen.
            val rows = items(d)
            if (rows.isEmpty()) StateBox(L.get("empty", lang))
            else CardBox {
                rows.forEachIndexed { idx, o ->
                    if (idx > 0) ThinDivider()
                    val delta = o.optInt("delta")
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // maxLines = 1 keeps a long reason to one line, so every record keeps
                            // the same two-line shape.
                            Text(o.optString("reason"), color = c.onSurface, fontSize = 14.sp, maxLines = 1)
                            Spacer(Modifier.height(2.dp))
                            Text(o.optString("at"), color = c.onSurfaceVariant, fontSize = 11.sp)
                        }
                        // Only positive deltas get an explicit plus and the primary colour: 50
                        // shows as +50, -30 keeps the minus from Int formatting as -30, and 0
                        // shows as 0 in the muted colour.
                        Text(if (delta > 0) "+$delta" else "$delta", color = if (delta > 0) c.primary else c.onSurfaceVariant, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// Recharge: the packages; picking one creates an order and opens the pay dialog.
@Composable
fun RechargeScreen(nav: Nav, lang: String) {
    val c = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    // One busy flag serves all packages: every price button reads it, so while it is true no
    // package can start another order.
    val busy = remember { mutableStateOf(false) }
    // The order given to PayHost; it is passed into rechargeAndNotify as a holder and cleared by
    // both PayHost callbacks below.
    val pending = remember { mutableStateOf<PayOrder?>(null) }
    LaunchedEffect(lang, reload.value) {
        loading.value = true
        val r = withContext(Dispatchers.IO) { rechargePackagesRequest() }
        // failed needs both the transport result and the body's ok flag; either one missing counts
        // as a failure.
        failed.value = !(r.ok && r.json?.optBoolean("ok") == true)
        // rows is written even after a failure; the when tests failed before the list, so those
        // rows are not shown.
        rows.value = items(r.json); loading.value = false
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            // Checked first: a retry sets loading before the request while failed keeps its old
            // value until the result, so the spinner must win over the failure box.
            loading.value -> LoadingBox(L.get("loading", lang))
            failed.value -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reload.value++ }
            rows.value.isEmpty() -> StateBox(L.get("empty", lang))
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                CardBox(Modifier.padding(top = 12.dp)) {
                    rows.value.forEachIndexed { idx, o ->
                        if (idx > 0) ThinDivider()
                        // A missing price becomes 0.0 and shows as ¥0.00; a missing points or
                        // bonus becomes 0.
                        val pts = o.optInt("points"); val bonus = o.optInt("bonus"); val price = o.optDouble("price_cny", 0.0)
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("$pts ${L.get("points", lang)}", color = c.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                // Bonus points shown as "+20" under the package.
                                if (bonus > 0) { Spacer(Modifier.height(2.dp)); Text("+$bonus", color = c.primary, fontSize = 12.sp) }
                            }
                            // The label formats the price to two decimals, e.g. 68.0 gives ¥68.00
                            // and 6.5 gives ¥6.50; this row's points, bonus and price go to
                            // rechargeAndNotify together with busy and pending.
                            StockLibsPrimaryButton(
                                text = "¥%.2f".format(price),
                                onClick = {
                                    // Recharging needs a session; signed out goes to Login first.
                                    if (!Api.loggedIn) { nav.toast(L.get("needLogin", lang)); nav.push(Page.Login) }
                                    else scope.launch { rechargeAndNotify(pts, lang, bonus, price, nav, busy, pending) }
                                },
                                enabled = !busy.value,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
    // Closing leaves the order unpaid; a paid order refreshes the account.
    PayHost(lang, pending.value, onClose = { pending.value = null }) {
        // pending is cleared here as in onClose, before the toast and nav.loginChanged.
        pending.value = null
        nav.toast(L.get("payDone", lang))
        nav.loginChanged()
    }
}

// Redeem a code; the result shows under the field.
@Composable
fun RedeemScreen(nav: Nav, lang: String) {
    val c = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    // Success and error texts are kept apart; editing the code clears only err, so a success text
    // stays while the user types the next code.
    val ok = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        CardBox(Modifier.padding(top = 12.dp)) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                StockLibsInput(value = code.value, onValueChange = { code.value = it; err.value = "" }, label = L.get("redeemCode", lang), imeAction = ImeAction.Done)
                if (err.value.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(err.value, color = c.error, fontSize = 13.sp) }
                if (ok.value.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(ok.value, color = c.primary, fontSize = 13.sp) }
                Spacer(Modifier.height(14.dp))
                // Enabled only when not busy and the code holds a non-space character, so a code
                // of spaces cannot be sent; busy is also passed as loading.
                StockLibsPrimaryButton(
                    text = L.get("redeem", lang),
                    onClick = { scope.launch { submitRedeem(busy, err, ok, code, nav, lang) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value && code.value.isNotBlank(),
                    loading = busy.value,
                )
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

// Orders: newest first as the server lists them, with amount and status.
@Composable
fun OrdersScreen(lang: String) {
    val c = MaterialTheme.colorScheme
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(lang, reload.value) {
        loading.value = true
        val r = withContext(Dispatchers.IO) { ordersRequest(lang) }
        failed.value = !(r.ok && r.json?.optBoolean("ok") == true)
        rows.value = items(r.json); loading.value = false
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            loading.value -> LoadingBox(L.get("loading", lang))
            failed.value -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reload.value++ }
            rows.value.isEmpty() -> StateBox(L.get("empty", lang))
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                CardBox(Modifier.padding(top = 12.dp)) {
                    rows.value.forEachIndexed { idx, o ->
                        if (idx > 0) ThinDivider()
                        // Exact match on paid: any other value, including a different letter case,
                        // uses the muted colour for the status text.
                        val paid = o.optString("status") == "paid"
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(o.optString("title"), color = c.onSurface, fontSize = 14.sp, maxLines = 1)
                                Spacer(Modifier.height(2.dp))
                                // optString returns an empty string for a missing key, so a
                                // missing order number or time leaves that side of the separator
                                // blank.
                                Text(o.optString("order_no") + " · " + o.optString("created_at"), color = c.onSurfaceVariant, fontSize = 11.sp)
                            }
                            Spacer(Modifier.width(10.dp))
                            Column(horizontalAlignment = Alignment.End) {
                                // Same two-decimal format as the package prices: 128.5 shows as
                                // ¥128.50, and a missing amount shows as ¥0.00.
                                Text("¥%.2f".format(o.optDouble("amount_cny", 0.0)), color = c.onSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                Spacer(Modifier.height(2.dp))
                                // status_text is the server's label in lang; the raw status is the fallback.
                                Text(o.optString("status_text").ifEmpty { o.optString("status") }, color = if (paid) c.primary else c.onSurfaceVariant, fontSize = 11.sp)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
