/*
 * Draws a full-size chart from caller-owned Compose state. The selected period picks either the
 * parsed minute points or the candle list stored under that period key. The chosen series goes to
 * StockChart with the previous close, the price limits and, for "day" only, the formula marks.
 * Zoom, pan and crosshair are MutableStates handed to zoomGestures and read back into StockChart
 * on each recomposition.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class FullChartChart(
    private val period: MutableState<String>,
    private val minute: MutableState<JSONObject?>,
    private val bars: MutableState<Map<String, List<Candle>>>,
    private val quote: JSONObject?,
    private val market: String,
    private val symbol: String,
    private val name: String,
    private val orderBook: JSONObject?,
    private val lang: String,
    private val colors: ColorScheme,
    private val zoom: MutableState<Float>,
    private val panStart: MutableState<Float>,
    private val cross: MutableState<Offset?>,
    private val formulaMarks: MutableState<List<FormulaMark>>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
operator fun invoke(m: Modifier) {
        val minutePts = if (period.value == "minute") parsePoints(minute.value?.optJSONArray("points")) else emptyList()
        val barList = if (period.value != "minute") bars.value[period.value] else null
        // For any one period, only one of the two series can be non-empty, so this is the length
        // of the active series. For example, "day" with 120 candles gives 120, and a period
        // missing from bars gives null and so 0.
        val count = maxOf(minutePts.size, barList?.size ?: 0)
        BoxWithConstraints(m) {
            // Coerced to at least one pixel so the gesture handler never receives a zero width.
            val widthPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
            val chartMinute = if (period.value == "minute") minutePts else null
            // The minute feed's previous close is used only in minute mode; otherwise the quote's.
            val prev = ((minute.value?.let { numOf(it, "preClose") }?.takeIf { period.value == "minute" })
                ?: numOf(quote, "prev_close"))
            // True only when an order book is present and reports depth_levels 0. A missing key
            // defaults to 1 and a null book compares null with 0, so both give false.
            val depth = (orderBook?.optInt("depth_levels", 1)) == 0
            val limits = stockPriceLimitPct(market, symbol, name, depth)
            val currentMarks = if (period.value == "day") formulaMarks.value else emptyList()
            // Remembered per count and width, so this handler, which is also a pointerInput key,
            // changes only when the series length or layout width changes.
            val onPointerInput: suspend PointerInputScope.() -> Unit = remember(count, widthPx) {
                { zoomGestures(count, widthPx, cross, zoom, panStart) }
            }
            // Period is a key too, so switching period restarts the gesture handling even when the
            // new series has the same length.
            val interactiveModifier = Modifier.fillMaxSize().pointerInput(period.value, count, onPointerInput)
            StockChart(barList, chartMinute, prev, lang, limits, interactiveModifier, fillHeight = true,
                zoom = zoom.value, panStart = panStart.value, cross = cross.value, marks = currentMarks, showPriceAxis = true)
            // Shown only once loading ends; an empty series shows no placeholder while loading.
            if (count <= 0 && !loading.value) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(L.get("noData", lang), color = colors.onSurfaceVariant, fontSize = 12.sp) } }
            Text(L.get("chartZhint", lang), modifier = Modifier.align(Alignment.BottomStart).padding(start = 54.dp, bottom = 2.dp), color = colors.onSurfaceVariant, fontSize = 10.sp)
        }
    }
}
