/*
 * Renders a portfolio's orders inside a column, with one row per JSON order or an empty-state box
 * when the list is empty. Each row shows the name, trade date and market plus symbol on the left,
 * and the side with quantity, filled price and status on the right. Orders whose status is pending
 * or open get a tappable cancel label. Tapping it launches cancelOrder in the given scope with
 * nav, the order and the shared busy and tick states.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Order list section with cancel support */
@Composable
internal fun ColumnScope.SimDetailScreenOrderList(lang: String, orders: List<JSONObject>, cs: ColorScheme, stock: StockColors, scope: CoroutineScope, nav: Nav, busy: MutableState<Boolean>, tick: MutableState<Int>) {
    if (orders.isEmpty()) {
        StateBox(L.get("noOrders", lang))
    } else {
        // A divider goes between rows, so the first row has none.
        orders.forEachIndexed { index, o ->
            if (index > 0) ThinDivider()
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(o.optString("name"), color = cs.onSurface, fontSize = 14.sp)
                    Text(o.optString("trade_date") + " · " + o.optString("market") + o.optString("symbol"),
                        color = cs.onSurfaceVariant, fontSize = 11.sp)
                }
                Column(horizontalAlignment = Alignment.End) {
                    // Any side other than "sell" is shown as buy in the up colour.
                    Text((if (o.optString("side") == "sell") L.get("sell", lang) else L.get("buy", lang)) + " " + o.optInt(
                        "qty"
                    ),
                        color = if (o.optString("side") == "sell") stock.down else stock.up, fontSize = 13.sp)
                    // A missing or non-numeric filled_price gives null to fmtNum.
                    Text(fmtNum(o.optString("filled_price").toDoubleOrNull()) + " · " + o.optString("status"),
                        color = cs.onSurfaceVariant, fontSize = 11.sp)
                    // Only these two statuses offer cancelling.
                    if (o.optString("status") == "pending" || o.optString("status") == "open") {
                        Text(L.get("cancelOrder", lang), modifier = Modifier.clickable { scope.launch { cancelOrder(nav, busy, o, lang, tick) } },
                            color = cs.primary, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
