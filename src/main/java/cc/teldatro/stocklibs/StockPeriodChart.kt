/*
 * Draws the price chart for whichever period periodState holds, sizing its height from the width
 * available in the enclosing BoxWithConstraints. Minute mode feeds the minute points and their
 * previous close from shared state, day mode adds the formula marks, and every other period draws
 * the candles alone.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Stock chart for the selected period. Sizes the chart from the BoxWithConstraints maxWidth and uses the minute data in minute mode. */
class StockPeriodChart(
    private val prevClose: Double?, private val market: String, private val symbol: String, private val name: String,
    private val quote: JSONObject,
    private val candles: List<Candle>, private val lang: String, private val periodState: MutableState<String>,
    private val minutePtsState: MutableState<List<ChartPoint>>, private val preCloseState: MutableState<Double?>,
    private val formulaMarksState: MutableState<List<FormulaMark>>,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // The chart height grows with the width: 400.dp wide gives 298.dp, then 198.7.dp, 275.9.dp
        // and 285.9.dp after the last step. Any width up to 222.dp is held at 120.dp and gives
        // about 121.dp.
        val avail = boxScope.maxWidth - 102.dp; val step = (avail.coerceAtLeast(120.dp)) / 1.5f / 0.72f + 10.dp
        // Caps the height at no less than 228.dp, so narrow boxes such as the 121.dp case above
        // still get a readable chart.
        val hb = (step.coerceAtLeast(228.dp))
        // In minute mode a null preCloseState falls back to the constructor's prevClose. The limit
        // flag is true only when the quote reports depth_levels as 0; a missing key counts as 1.
        StockChart(candles = candles,
            minute = if (periodState.value == "minute") minutePtsState.value else null,
            prevClose = (if (periodState.value == "minute") preCloseState.value else null) ?: prevClose,
            lang = lang, limitPct = stockPriceLimitPct(market, symbol, name, quote.optInt("depth_levels", 1) == 0),
            height = hb, marks = if (periodState.value == "day") formulaMarksState.value else emptyList())
    }
}
