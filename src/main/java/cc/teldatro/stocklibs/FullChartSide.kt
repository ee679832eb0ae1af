/*
 * Renders a scrollable side column for a quote JSON: an optional order-book section, then a grid
 * of key figures, then an optional data timestamp. Depth levels come from the "bids" and "asks"
 * arrays and are drawn by FsDepthRow. Key figures are read with numOf, formatted with fmtNum or
 * fmtBig and laid out two per row in FsKv cells, with all labels taken from L.get for the given
 * language. The key-data section is always drawn; the quote is passed to numOf even when it is
 * null.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

// 侧边面板：盘口 + 关键数据。
@Composable
fun FullChartSide(modifier: Modifier, quote: JSONObject?, lang: String, scheme: ColorScheme, colors: StockColors) {
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val bids = quote?.optJSONArray("bids")
        val asks = quote?.optJSONArray("asks")
        // The book is shown when either side has at least one level, and a missing array counts as
        // zero levels.
        val hasDepth = (bids?.length() ?: 0) > 0 || (asks?.length() ?: 0) > 0
        if (hasDepth) {
            Text(L.get("depth", lang), color = scheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // 卖盘倒序在上，买盘顺序在下
            for (i in (asks?.length() ?: 0) - 1 downTo 0) FsDepthRow(asks!!.optJSONObject(i), L.get("sell", lang), colors.up, lang)
            // The divider appears only when both sides have levels, so a one-sided book gets no
            // separator.
            if ((bids?.length() ?: 0) > 0 && (asks?.length() ?: 0) > 0) ThinDivider()
            // The !! is reached only inside a non-empty range, which needs a non-null array. The
            // ask loop above works the same way, because a null asks gives the empty range -1
            // downTo 0.
            for (i in 0 until (bids?.length() ?: 0)) FsDepthRow(bids!!.optJSONObject(i), L.get("buy", lang), colors.down, lang)
        } else if (quote?.optInt("depth_levels", 1) == 0) {
            // This branch runs only when there are no levels and depth_levels is explicitly 0. A
            // missing key defaults to 1, and a null quote yields null, which is not 0, so in both
            // cases the depth section is left out entirely.
            Text(L.get("depth", lang), color = scheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(L.get("noDepth", lang), color = scheme.onSurfaceVariant, fontSize = 11.sp)
        }
        // 关键数据
        Spacer(Modifier.height(8.dp))
        Text(L.get("keyData", lang), color = scheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Both cells have weight 1f, so each takes half the row width.
            FsKv(L.get("open", lang), fmtNum(numOf(quote, "open")), Modifier.weight(1f))
            FsKv(L.get("high", lang), fmtNum(numOf(quote, "high")), Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            FsKv(L.get("low", lang), fmtNum(numOf(quote, "low")), Modifier.weight(1f))
            FsKv(L.get("pre", lang), fmtNum(numOf(quote, "prev_close")), Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Amount and volume go through the language-aware fmtBig, while prices use fmtNum.
            FsKv(L.get("amount", lang), fmtBig(numOf(quote, "amount"), lang), Modifier.weight(1f))
            FsKv(L.get("volume", lang), fmtBig(numOf(quote, "volume"), lang), Modifier.weight(1f))
        }
        val h = numOf(quote, "high"); val l = numOf(quote, "low"); val pc = numOf(quote, "prev_close")
        // For example, high 10.5, low 9.9 and prev_close 10 give 0.6 / 10 × 100 = "6.00%". The pc
        // > 0 check prevents division by zero, and any missing value shows a dash.
        val amp = if (h != null && l != null && pc != null && pc > 0) "%.2f%%".format((h - l) / pc * 100) else "—"   // 振幅 = (最高-最低)/昨收×100
        val vol = numOf(quote, "volume"); val amt = numOf(quote, "amount")
        // For example, amount 1000000 and volume 50000 give "20.00". A zero or missing volume
        // shows a dash.
        val avg = if (amt != null && vol != null && vol > 0) "%.2f".format(amt / vol) else "—"   // 均价 = 成交额/成交量
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            FsKv(L.get("amp", lang), amp, Modifier.weight(1f))
            FsKv(L.get("avg", lang), avg, Modifier.weight(1f))
        }
        // optString returns an empty string for a missing key, and a null quote also falls back to
        // an empty string, so in either case the timestamp line is skipped.
        val asof = quote?.optString("asof") ?: ""
        if (asof.isNotEmpty()) { Spacer(Modifier.height(6.dp)); Text("${L.get("dataTime", lang)} $asof", color = scheme.onSurfaceVariant, fontSize = 10.sp) }
    }
}
