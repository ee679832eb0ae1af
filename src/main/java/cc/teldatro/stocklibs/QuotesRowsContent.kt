/*
 * Lists quote rows with thin dividers between them; each row shows its symbol and speed, a
 * right-side turnover or close chosen by the sort, and opens the stock page on tap.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// 明细行 —— 复用 QuoteRow；当前排序「成交额」时右侧改显成交额，其余显收盘
@Composable
fun ColumnScope.QuotesRowsContent(
    rows: MutableState<List<JSONObject>>,
    lang: String,
    nav: Nav,
    sort: MutableState<String>
) {
    rows.value.forEachIndexed { i, r ->
        if (i > 0) ThinDivider()
        val isTurnover = sort.value == "volume"
        val pct = numOf(r, "pct")
        val speed = numOf(r, "speed")
        val speed5 = numOf(r, "speed5")
        var sub = r.optString("symbol")
        // Speed takes priority over the five-minute speed5; with neither, the subtitle is just the
        // symbol.
        if (speed != null) sub += " · " + L.get("rowSpeed", lang) + " " + fmtPct(speed)
        else if (speed5 != null) sub += " · " + L.get("rowSpeed", lang) + " 5′ " + fmtPct(speed5)
        val right = if (isTurnover) fmtBig(numOf(r, "volume"), lang) else fmtNum(numOf(r, "close"))
        QuoteRow(r.optString("name"), sub, right, pct, lang, if (r.optInt("margin") == 1) "R" else null) {
            nav.push(Page.Stock(r.optString("market"), r.optString("symbol"), r.optString("name")))
        }
    }
}
