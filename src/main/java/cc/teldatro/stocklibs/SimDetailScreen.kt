/*
 * Shows one simulated portfolio. One detail request loads the portfolio summary, its positions and
 * its orders, and the screen renders them with a toggleable order form. A single tick counter
 * drives reloading: the load effect is keyed on it, the retry button bumps it, and both
 * submitSimOrder and the order list receive it. The order form and the order list also receive the
 * same busy state, which holds one in-flight flag for the screen. Order input is checked locally
 * before submitSimOrder is launched in the screen's coroutine scope.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 模拟组合详情：资金、持仓、委托（可撤），下单。 */
@Composable
fun SimDetailScreen(nav: Nav, lang: String, id: String, name: String) {
    val cs = MaterialTheme.colorScheme
    val colors = LocalStockColors.current
    val scope = rememberCoroutineScope()
    val portfolio = remember { mutableStateOf<JSONObject?>(null) }
    val positions = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val orders = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Its value has no meaning of its own; any change reruns the LaunchedEffect below.
    val tick = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val showOrder = remember { mutableStateOf(false) }
    // Holds "buy" or "sell", the keys offered by the SegBar. The same string is also the
    // localisation key for the submit button's label.
    val side = remember { mutableStateOf("buy") }
    val code = remember { mutableStateOf("") }
    // Quantity and price stay as text while the user types, so empty or partial input is allowed.
    // They are parsed only on submit.
    val qty = remember { mutableStateOf("100") }
    val price = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    // Reloads after an order is placed or cancelled (tick).
    LaunchedEffect(id, lang, tick.value) {
        loading.value = true
        val r = withContext(Dispatchers.IO) { Api.get("/api/app/sim/detail?id=$id&lang=$lang") }
        // The body is kept only when the HTTP call succeeded and the server's own ok flag is true.
        // Otherwise j is null, portfolio becomes null and the failure state shows.
        val j = r.json?.takeIf { r.ok && it.optBoolean("ok") }
        portfolio.value = j?.optJSONObject("portfolio")
        positions.value = items(j, "positions")
        // cancelOrder reads the portfolio from the order itself.
        orders.value = items(j, "orders").onEach { if (!it.has("portfolio_id")) it.put("portfolio_id", id) }
        // Cleared even after a failed load, so the retry state can replace the spinner.
        loading.value = false
    }
    val p = portfolio.value
    when {
        // The spinner shows only while no portfolio has loaded yet. On later reloads the previous
        // portfolio is not reset, so its content stays visible while the fetch runs.
        loading.value && p == null -> Box(Modifier.fillMaxSize()) { LoadingBox(L.get("loading", lang)) }
        // Reached once loading has finished without a portfolio. Retry bumps tick, which reruns
        // the load effect.
        p == null -> Box(Modifier.fillMaxSize()) { StateBox(L.get("loadFail", lang), L.get("retry", lang)) { tick.value++ } }
        else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth().background(cs.surface).padding(16.dp)) {
                // Falls back to the name passed in through navigation when the server sends none.
                Text(p.optString("name").ifEmpty { name }, color = cs.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth()) {
                    KvCell(L.get("simEquity", lang), fmtBig(numOf(p, "equity"), lang), Modifier.weight(1f))
                    KvCell(L.get("simCash", lang), fmtBig(numOf(p, "cash"), lang), Modifier.weight(1f))
                    KvCell(L.get("simCapital", lang), fmtBig(numOf(p, "capital"), lang), Modifier.weight(1f))
                    KvCell(L.get("simMaxPos", lang), p.optInt("max_positions").toString(), Modifier.weight(1f))
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                // Opening or closing the form also clears any earlier validation message.
                OutlinedButton(onClick = { showOrder.value = !showOrder.value; err.value = "" }, modifier = Modifier.fillMaxWidth()) {
                    Text("＋ ${L.get("simPlace", lang)}", fontSize = 13.sp)
                }
            }
            if (showOrder.value) CardBox {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    SegBar(listOf("buy" to L.get("buy", lang), "sell" to L.get("sell", lang)), side.value, { side.value = it })
                    Spacer(Modifier.height(8.dp))
                    // The code is only trimmed and cut to 8 characters here. The six-digit rule is
                    // enforced on submit.
                    StockLibsInput(value = code.value, onValueChange = { code.value = it.trim().take(8); err.value = "" },
                        label = L.get("simCode", lang), placeholder = "600519")
                    Spacer(Modifier.height(8.dp))
                    // The limit of 9 digits keeps toIntOrNull in range: 999,999,999 fits below
                    // Int's maximum of 2,147,483,647.
                    StockLibsInput(value = qty.value, onValueChange = { qty.value = it.filter(Char::isDigit).take(9); err.value = "" },
                        label = L.get("simQty", lang), keyboard = KeyboardType.Number)
                    Spacer(Modifier.height(8.dp))
                    StockLibsInput(value = price.value, onValueChange = { price.value = it.filter { c -> c.isDigit() || c == '.' }.take(10); err.value = "" },
                        label = L.get("simPrice", lang), keyboard = KeyboardType.Decimal)
                    if (err.value.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text(err.value, color = cs.error, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(10.dp))
                    StockLibsPrimaryButton(
                        text = L.get(side.value, lang),
                        enabled = !busy.value,
                        loading = busy.value,
                        onClick = {
                            val q = qty.value.toIntOrNull() ?: 0
                            val px = price.value.toDoubleOrNull() ?: 0.0
                            // Board lots of 100 shares and a positive limit price.
                            err.value = when {
                                // Only digits are counted, so "600519" passes and "60051" fails.
                                // Non-digit characters alongside six digits also pass this check.
                                code.value.count { it.isDigit() } != 6 -> L.get("simCodeBad", lang)
                                // For example, 250 fails and 300 passes. An empty field parses to
                                // 0 and fails.
                                q <= 0 || q % 100 != 0 -> L.get("simQtyBad", lang)
                                px <= 0 -> L.get("simPriceBad", lang)
                                else -> ""
                            }
                            if (err.value.isEmpty()) scope.launch {
                                // code.value and side.value are read when the coroutine runs, not
                                // when the button was pressed.
                                submitSimOrder(code.value, nav, busy, id, side.value, q, px, lang, showOrder, tick)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            SectionTitle(L.get("simPositions", lang))
            CardBox {
                if (positions.value.isEmpty()) StateBox(L.get("simNoPositions", lang))
                else positions.value.forEachIndexed { i, o ->
                    if (i > 0) ThinDivider()
                    // For example, cost 10.0 and last 11.5 give (11.5 - 10) / 10 * 100 = 15. A
                    // missing value or a cost of 0 gives a null percentage.
                    val cost = numOf(o, "cost")
                    val last = numOf(o, "last")
                    // Gain of the position against its cost, in percent.
                    val pct = if (cost != null && last != null && cost > 0) (last - cost) / cost * 100 else null
                    QuoteRow(o.optString("name"),
                        o.optString("market") + o.optString("symbol") + " · " + o.optInt("qty") + " · " + L.get("simCost", lang) + " " + fmtNum(cost),
                        fmtNum(last), pct, lang) { nav.push(Page.Stock(o.optString("market"), o.optString("symbol"), o.optString("name"))) }
                }
            }
            SectionTitle(L.get("simOrders", lang))
            // The order list gets the same scope, busy and tick as the order form, so a cancel
            // goes through the same in-flight flag and reload path.
            CardBox { SimDetailScreenOrderList(lang, orders.value, cs, colors, scope, nav, busy, tick) }
            Spacer(Modifier.height(28.dp))
        }
    }
}
