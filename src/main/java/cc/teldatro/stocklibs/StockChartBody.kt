/*
 * Draws a price chart on a Compose Canvas in one of two modes: daily candles from cdl, with moving
 * averages and volume bars, or, when cdl is empty, an intraday line from pts with an average-price
 * line, per-interval volume bars and a percentage axis centred on the previous close. Every
 * vertical position goes through one mapping (timelineLo, range) that is computed first. Intraday
 * x positions come from slotOf, which turns clock times into minute slots 0..240 across the lunch
 * break. A crosshair converts the touch point back to a price and the nearest data index. After
 * the Canvas, B/S marks are placed as clickable composables by repeating the candle layout maths,
 * and a click stores the mark in selectedMark.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// StockChart 中 BoxWithConstraints 的内容区。
internal class StockChartBody(
    private val empty: Boolean,
    private val lang: String,
    private val cs: ColorScheme,
    private val sizeMod: Modifier,
    private val cdl: List<Candle>,
    private val pts: List<ChartPoint>,
    private val preClose: Double?,
    private val priceLimitPct: Double,
    private val zoom: Float,
    private val stock: StockColors,
    private val measurer: TextMeasurer,
    private val axisStyle: TextStyle,
    private val labelStyle: TextStyle,
    private val cross: Offset?,
    private val marks: List<FormulaMark>,
    private val selectedMark: MutableState<FormulaMark?>,
) {
    /**
     * Takes the BoxWithConstraints scope so the mark overlay can read maxWidth and maxHeight,
     * which the Canvas gets from its own size instead.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // When empty is set, only the localized no-data text is shown, and returning here skips
        // both the Canvas and the mark overlay.
        if (empty) { Text(L.get("noData", lang), color = cs.onSurfaceVariant, fontSize = 12.sp); return }
        Canvas(modifier = sizeMod) {
            // 布局：左侧价格轴 + 主图；右侧主数据轴/涨跌幅轴；底部量图
            val padL = if (cdl.isNotEmpty()) 46f * density else 54f * density
            // Candle mode has no percentage axis, so it keeps a narrow right pad, while the
            // timeline reserves 56dp for the percent labels.
            val padR = if (cdl.isNotEmpty()) 8f * density else 56f * density
            val padT = 10f * density
            // The volume band takes 28% of the height below the top pad. Example: height 400 and
            // padT 20 give volH 106.4 and mainH 273.6.
            val volH = (size.height - padT) * 0.28f
            val mainH = size.height - padT - volH
            val w = size.width - padL - padR
            // Later steps divide by w, so a plot this narrow is skipped entirely.
            if (w <= 4f) return@Canvas
            // Maps a price into the main area with a 7px inset at both ends: v = lo gives mainH -
            // 7 and v = lo + range gives 7.
            fun yOf(v: Double, lo: Double, range: Double) = mainH - (((v - lo) / range).toFloat() * (mainH - 14f)) - 7f
            // Spreads n candles evenly from padL to padL + w, and centres a single candle so n - 1
            // is never used as a divisor.
            fun xOf(i: Int, n: Int) = padL + (if (n == 1) w / 2f else w * (i.toFloat() / (n - 1)))
            // Places an intraday slot inside the visible window: slot = base lands on padL and
            // slot = base + span lands on padL + w.
            fun xsOf(slot: Int, base: Int, span: Int) = padL + (slot - base).toFloat() / span * w

            val closes = if (cdl.isNotEmpty()) cdl.map { it.c } else pts.map { it.c }
            val vols = if (cdl.isNotEmpty()) cdl.map { it.v } else pts.map { it.v }
            var hi = closes.max(); var lo = closes.min()
            // In candle mode the range also has to contain the wicks, not just the closes.
            if (cdl.isNotEmpty()) { hi = max(hi, cdl.maxOf { it.h }); lo = min(lo, cdl.minOf { it.l }) }
            // 分时按昨收居中显示。
            val pc = preClose?.takeIf { it.isFinite() && it > 0 }
            val timelineLo: Double; val timelineHi: Double
            if (cdl.isEmpty() && pc != null) {
                // The largest distance of any close from the previous close, as a fraction of it;
                // the band aims for 1.5 times that, and never less than 0.5%.
                val maxMove = closes.maxOf { abs(it - pc) }
                val moveRatio = maxMove / pc
                val target = max(0.005, moveRatio * 1.5)
                // The tick step grows with the move. Example: a target of 0.03 uses 0.0025 and a
                // target of 0.08 uses 0.01.
                val tickRatio = when {
                    target <= 0.05 -> 0.0025
                    target <= 0.10 -> 0.01
                    else -> 0.025
                }
                // Raising the limit to at least one tick keeps coerceAtMost from cutting the band
                // below one tick.
                val limit = priceLimitPct.coerceAtLeast(tickRatio)
                // If the price has moved more than 5% past the limit, a symmetric band capped at
                // the limit could not contain it, so the band follows the actual extremes instead.
                if (moveRatio > limit * 1.05) {
                    // 超出涨跌幅限制时按实际极值留白。
                    val rawHi = max(closes.max(), pc)
                    val rawLo = min(closes.min(), pc)
                    // Pads by 12% of the span, using at least 1% of pc as the span, and keeps the
                    // low bound at 0.01 or above.
                    val pad = max(rawHi - rawLo, pc * 0.01) * 0.12
                    timelineHi = rawHi + pad
                    timelineLo = max(0.01, rawLo - pad)
                } else {
                    // 按刻度取整的对称区间，不超过涨跌幅限制，昨收居中。
                    val movePct = max(0.005, ceil(max(0.0, target - 1e-9) / tickRatio) * tickRatio)
                        .coerceAtMost(limit)
                    timelineLo = pc * (1.0 - movePct)
                    timelineHi = pc * (1.0 + movePct)
                }
            } else {
                // Candle mode, or a timeline without a usable previous close: the range includes
                // pc if there is one, then pads by 6% of the span or 0.1% of hi, whichever is
                // larger.
                if (pc != null) { hi = max(hi, pc); lo = min(lo, pc) }
                val pad = max((hi - lo) * 0.06, 0.001 * hi); hi += pad; lo -= pad
                timelineLo = lo
                timelineHi = hi
            }
            // A range of zero or less falls back to 1.0, so yOf and the grid labels never divide
            // by zero.
            val range = (timelineHi - timelineLo).let { if (it <= 0) 1.0 else it }

            // 缩放：按时间槽位确定可视区
            val slots = if (cdl.isEmpty()) pts.map { slotOf(it.t) } else emptyList()
            // Zooming in narrows the window to the first through last known slot; otherwise the
            // window covers the full 0..240 day.
            val minute = zoom > 1.01f
            val visBase = if (minute) slots.filterNotNull().firstOrNull() ?: 0 else 0
            val visEnd = if (minute) slots.filterNotNull().lastOrNull() ?: 240 else 240
            val visSpan = max(1, visEnd - visBase)

            // Timeline volumes are cumulative, so each bar is the rise from the previous point,
            // floored at 0. Example: 100, 250, 240 become 100, 150, 0.
            val volForBar = if (cdl.isNotEmpty()) vols else vols.mapIndexed { i, v -> max(0.0, v - (vols.getOrNull(i - 1) ?: 0.0)) }
            // Keeping volMax at 1 or above avoids dividing by zero when every volume is zero.
            val volMax = max(volForBar.max(), 1.0)

            if (cdl.isEmpty() && pc != null) {
                // zeroY is clamped so the up tint above the line and the down tint below it never
                // get a negative height.
                val zeroY = yOf(pc, timelineLo, range).coerceIn(7f, mainH - 7f)
                drawRect(stock.up.copy(alpha = 0.035f), topLeft = Offset(padL, 7f), size = Size(w, zeroY - 7f))
                drawRect(stock.down.copy(alpha = 0.035f), topLeft = Offset(padL, zeroY), size = Size(w, (mainH - 7f) - zeroY))
            }
            // 主图网格 + 主坐标(左)与涨跌幅坐标(右)
            for (g in 0..8) {
                // Nine grid lines run from 7 to mainH - 7, matching the inset in yOf, so line g
                // sits exactly at the price timelineHi - g * range / 8.
                val gy = 7f + (mainH - 14f) * g / 8f
                drawLine(stock.line, Offset(padL, gy), Offset(size.width - padR, gy), strokeWidth = 1f)
                val pv = timelineHi - g * range / 8.0
                val tl = measurer.measure(text = "%.2f".format(pv), style = axisStyle)
                drawText(tl, topLeft = Offset(padL - 6f - tl.size.width, gy - tl.size.height / 2f))
                if (cdl.isEmpty() && pc != null) {
                    // Example: pv 10.3 with pc 10 is labelled "+3.0%"; negative values already
                    // carry their own sign.
                    val pct = (pv / pc - 1.0) * 100.0
                    val pt = measurer.measure(text = (if (pct > 0) "+" else "") + "%.1f%%".format(pct), style = axisStyle)
                    drawText(pt, topLeft = Offset(size.width - padR + 6f, gy - pt.size.height / 2f))
                }
            }

            // 昨收基准线
            if (pc != null) {
                val py = yOf(pc, timelineLo, range)
                // The dashed line is drawn only when the previous close falls inside the plotted
                // band.
                if (py in 7f..(mainH - 7f)) {
                    drawLine(cs.onSurfaceVariant.copy(alpha = 0.9f), Offset(padL, py), Offset(size.width - padR, py),
                        strokeWidth = 1.2f * density, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f)))
                }
            }

            // 时间网格 + 轴标签（按时间槽位，11:30/13:00 间断）
            if (cdl.isEmpty()) {
                // Starts at the first multiple of 30 after visBase. Grid lines are drawn every
                // half hour but labels only every hour, so slot 120 gets the combined 11:30/13:00
                // label.
                var s = (visBase / 30 + 1) * 30
                while (s < visEnd) {
                    val gx = xsOf(s, visBase, visSpan)
                    drawLine(stock.line, Offset(gx, 7f), Offset(gx, size.height), strokeWidth = 1f)
                    if (s % 60 == 0) {
                        val t = slotLabel(s)
                        val lr = measurer.measure(text = t, style = axisStyle)
                        // The label is clamped so it never hangs past either edge of the plot.
                        drawText(lr, topLeft = Offset((gx - lr.size.width / 2f).coerceIn(padL, size.width - padR - lr.size.width), size.height - lr.size.height))
                    }
                    s += 30
                }
                // The window's start and end times are pinned to the left and right edges.
                val l1 = measurer.measure(text = slotLabel(visBase), style = axisStyle)
                drawText(l1, topLeft = Offset(padL, size.height - l1.size.height))
                val l2 = measurer.measure(text = slotLabel(visEnd), style = axisStyle)
                drawText(l2, topLeft = Offset(size.width - padR - l2.size.width, size.height - l2.size.height))
            }

            // 主序列 + 底部量图
            if (cdl.isEmpty()) {
                // The line is coloured up or down by comparing the last close with the previous
                // close, or with the first close when there is none.
                val lineColor = if (closes.last() >= (preClose ?: closes.first())) stock.up else stock.down
                // 价线按缩放可视区映射
                val p = Path(); var first = true
                for ((i, v) in closes.withIndex()) {
                    // Points with no slot or outside the zoom window are skipped, and the path
                    // begins at the first visible point.
                    val slot = slots.getOrNull(i) ?: continue
                    if (slot < visBase || slot > visEnd) continue
                    val gx = xsOf(slot, visBase, visSpan); val gy = yOf(v, timelineLo, range)
                    if (first) { p.moveTo(gx, gy); first = false } else p.lineTo(gx, gy)
                }
                if (!first) drawPath(p, color = lineColor, style = Stroke(width = 1.6f * density))
                // 分时均价线：以相邻累计成交量之差为权重求均价。
                val avgClose = ArrayList<Double>(closes.size)
                var cumulativeVolume = 0.0
                var cumulativeAmount = 0.0
                var previousVolume = 0.0
                closes.forEachIndexed { i, price ->
                    val interval = max(0.0, vols[i] - previousVolume)
                    previousVolume = vols[i]
                    cumulativeVolume += interval
                    cumulativeAmount += interval * price
                    avgClose += if (cumulativeVolume > 0.0) cumulativeAmount / cumulativeVolume else price
                }
                val ma = Path(); var mstart = true
                for ((i, value) in avgClose.withIndex()) {
                    val slot = slots.getOrNull(i) ?: continue
                    if (slot < visBase || slot > visEnd) continue
                    val gx = xsOf(slot, visBase, visSpan); val gy = yOf(value, timelineLo, range)
                    if (mstart) { ma.moveTo(gx, gy); mstart = false } else ma.lineTo(gx, gy)
                }
                if (!mstart) drawPath(ma, color = stock.brand, style = Stroke(width = 1.0f * density))
                // Each bar is one slot wide minus a 0.4px gap, and at least 1px.
                val bw = max(1f, w / visSpan - 0.4f)
                for ((i, cv) in closes.withIndex()) {
                    val slot = slots.getOrNull(i) ?: continue
                    if (slot < visBase || slot > visEnd) continue
                    val h = (volForBar[i] / volMax).toFloat() * (volH - 8f)
                    // Each bar is coloured against the previous close; the first point is compared
                    // with itself, so it counts as up.
                    val ref = closes.getOrElse(i - 1) { cv }
                    drawRect(if (cv >= ref) stock.up else stock.down, topLeft = Offset(xsOf(slot, visBase, visSpan) - bw / 2f, size.height - h), size = Size(max(1f, bw), h))
                }
            } else {
                val n = cdl.size
                // The body is one candle step minus a 1.4px gap, and at least 1.4px wide.
                val bw = max(1.4f, w / n - 1.4f)
                for ((i, c) in cdl.withIndex()) {
                    val gx = xOf(i, n)
                    val col = if (c.c >= c.o) stock.up else stock.down
                    // 影线
                    drawLine(col, Offset(gx, yOf(c.h, timelineLo, range)), Offset(gx, yOf(c.l, timelineLo, range)), strokeWidth = 1f * density)
                    // 实体
                    val top = yOf(max(c.o, c.c), timelineLo, range); val bot = yOf(min(c.o, c.c), timelineLo, range)
                    // A doji, where open equals close, still gets a 1px body.
                    drawRect(col, topLeft = Offset(gx - bw / 2f, top), size = Size(bw, max(1f, bot - top)))
                    // 量
                    val volH2 = (c.v / volMax).toFloat() * (volH - 8f)
                    drawRect(col, topLeft = Offset(gx - bw / 2f, size.height - volH2), size = Size(max(1f, bw), volH2))
                }
                // 均线
                for ((period, color, _) in listOf(Triple(5, stock.ma5, "MA5"), Triple(10, stock.ma10, "MA10"), Triple(20, stock.ma20, "MA20"))) {
                    val p = Path(); var started = false
                    for (i in closes.indices) {
                        if (i < period - 1) continue
                        val avg = closes.subList(i - period + 1, i + 1).average()
                        val gx = xOf(i, n); val gy = yOf(avg, timelineLo, range)
                        if (!started) { p.moveTo(gx, gy); started = true } else p.lineTo(gx, gy)
                    }
                    if (started) drawPath(p, color = color, style = Stroke(width = 1.0f * density))
                }
                // 图例
                var lx = padL + 4f
                // Legend entries are laid out left to right along the top edge, each advancing by
                // its measured width plus 4px.
                for ((txt, color) in listOf("MA5" to stock.ma5, "MA10" to stock.ma10, "MA20" to stock.ma20)) {
                    val lr = measurer.measure(text = txt, style = labelStyle.copy(color = color))
                    drawText(lr, topLeft = Offset(lx, 0f)); lx += lr.size.width + 4f
                }
            }

            // 十字光标 + 触点数据
            if (cross != null && closes.isNotEmpty()) {
                val cx = cross.x.coerceIn(padL, size.width - padR)
                // The crosshair is clamped to the plot; cy may go 3px past the top inset, so the
                // price read back can be slightly above timelineHi.
                val cy = cross.y.coerceIn(4f, mainH)
                val dash = PathEffect.dashPathEffect(floatArrayOf(4f, 4f))
                drawLine(cs.onSurfaceVariant, Offset(cx, 0f), Offset(cx, size.height), strokeWidth = 1f, pathEffect = dash)
                drawLine(cs.onSurfaceVariant, Offset(padL, cy), Offset(size.width - padR, cy), strokeWidth = 1f, pathEffect = dash)
                // The inverse of yOf: cy = 7 gives timelineHi and cy = mainH - 7 gives timelineLo.
                val value = timelineHi - ((cy - 7f) / (mainH - 14f)) * range
                val price = "%.2f".format(value)
                val p = measurer.measure(text = price, style = TextStyle(color = cs.surface, fontSize = 9.sp))
                // The price tag sits to the left of the axis labels, on a filled box that is 8px
                // wider than the text.
                val px = padL - 6f - p.size.width - 6f
                drawRect(cs.onSurfaceVariant, topLeft = Offset(px, cy - p.size.height / 2f - 2f), size = Size(p.size.width + 8f, p.size.height + 4f))
                drawText(p, topLeft = Offset(px + 4f, cy - p.size.height / 2f))
                // 底部时间
                val idx = if (cdl.isEmpty() && slots.isNotEmpty()) {
                    // In timeline mode, x is converted to a slot and the point with the nearest
                    // non-null slot is chosen. In candle mode the index is proportional. Example:
                    // w 300, cx - padL = 150 and 21 candles give index 10.
                    val slot = (visBase + ((cx - padL) / w) * visSpan).roundToInt()
                    slots.withIndex().filter { it.value != null }.minByOrNull { abs((it.value ?: 0) - slot) }?.index ?: 0
                } else (((cx - padL) / w) * (closes.size - 1)).roundToInt().coerceIn(0, closes.size - 1)
                // An empty time string means no bottom label is drawn.
                val time = if (cdl.isNotEmpty()) cdl.getOrNull(idx)?.d ?: "" else pts.getOrNull(idx)?.t ?: ""
                if (time.isNotEmpty()) {
                    val tl = measurer.measure(text = time, style = TextStyle(color = cs.surface, fontSize = 9.sp))
                    val tx = (cx - tl.size.width / 2f).coerceIn(padL, size.width - padR - tl.size.width)
                    val ty = size.height - tl.size.height - 1f
                    drawRect(cs.onSurfaceVariant, topLeft = Offset(tx - 3f, ty - 1f), size = Size(tl.size.width + 6f, tl.size.height + 3f))
                    drawText(tl, topLeft = Offset(tx, ty))
                }
            }
        }
        // 公式标记 B/S（位于 K 线上下方，点击选中）
        if (cdl.isNotEmpty() && marks.isNotEmpty()) {
            // Repeats the candle-mode pads, the 0.28 volume share and the padded high/low range,
            // so the marks line up with the bars. Changing the Canvas layout needs the same change
            // here.
            val localDensity = LocalDensity.current
            val densityUnit = localDensity.density
            val widthPx = with(localDensity) { scope.maxWidth.toPx() }
            val heightPx = with(localDensity) { scope.maxHeight.toPx() }
            val pL = 46f * densityUnit; val pT = 10f * densityUnit
            val mainH = heightPx - pT - (heightPx - pT) * 0.28f
            val w = widthPx - pL - 8f * densityUnit
            var hi = cdl.maxOf { it.h }; var lo = cdl.minOf { it.l }
            preClose?.let { hi = max(hi, it); lo = min(lo, it) }
            val pad = max((hi - lo) * 0.06, 0.001 * hi); hi += pad; lo -= pad
            val range = (hi - lo).let { if (it <= 0) 1.0 else it }
            // Maps each date to its candle index; if a date repeats, the last index wins.
            val xMap = cdl.withIndex().associate { it.value.d to it.index }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                for (m in marks) {
                    // Marks whose date matches no candle are skipped.
                    val i = xMap[m.date] ?: continue
                    val c = cdl[i]; val buy = (m.type == "B")
                    val gx = pL + (if (cdl.size == 1) w / 2f else w * (i.toFloat() / (cdl.size - 1)))
                    // Buy marks go 18dp below the candle's low and sell marks 18dp above its high.
                    val rawY = if (buy) mainH - (((c.l - lo) / range).toFloat() * (mainH - 14f)) - 7f + 18f * densityUnit
                    else mainH - (((c.h - lo) / range).toFloat() * (mainH - 14f)) - 7f - 18f * densityUnit
                    // Clamping keeps the circle fully inside the main price area.
                    val gy = rawY.coerceIn(22f * densityUnit, (mainH - 22f * densityUnit))
                    Box(
                        modifier = Modifier
                            .offset(x = (gx / densityUnit - 20f).dp, y = (gy / densityUnit - 20f).dp)
                            .size(40.dp)
                            .clickable { selectedMark.value = m },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The visible 20dp circle sits centred inside the larger clickable box.
                        Box(
                            modifier = Modifier.size(20.dp).clip(CircleShape).background(if (buy) Color(0xFF3B82F6) else Color(0xFFF59E0B)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(text = if (buy) "B" else "S", color = if (buy) Color.White else Color(0xFF161A23), fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        }
                    }
                }
            }
        }
    }

    // MARK: 工具
    // 时间槽位映射：早盘 09:30→0..120，午盘 13:00→120..240（11:30 与 13:00 同为槽位 120）
    private fun slotOf(t: String): Int? {
        // Accepts H:MM or HH:MM after trimming; any other format gives null.
        val m = Regex("^(\\d{1,2}):(\\d{2})$").find(t.trim())?.groupValues ?: return null
        val mins = m[1].toInt() * 60 + m[2].toInt()
        // 570 is 09:30 and the bound of 691 lets 11:30 map to slot 120. 780 (13:00) also maps to
        // 120, and 900 (15:00) maps to 240. Example: 14:00 = 840 gives slot 180. Times from 11:31
        // to 12:59 give null.
        return if (mins >= 570 && mins < 691) mins - 570
        else if (mins >= 780 && mins < 901) mins - 660
        else null
    }
    private fun slotLabel(slot: Int): String {
        if (slot == 120) return "11:30/13:00"
        // The inverse of slotOf. Example: slot 60 becomes 630 minutes, "10:30", and slot 180
        // becomes 840 minutes, "14:00".
        val mins = if (slot <= 120) 570 + slot else 660 + slot
        return "%02d:%02d".format(mins / 60, mins % 60)
    }
}
