/*
 * Draws the brand icon on a Canvas using only fractions of the canvas size, so the shape scales
 * with the size parameter. It draws three rising bars, a base bar and a dot, in that order.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 品牌圖示 —— 三根上升長條 + 底部橫條 + 頂端圓點。純 Canvas，無外部圖。
 */
@Composable
fun BrandMark(barBottomColor: Color, barTopColor: Color, size: Dp = 22.dp) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width; val h = this.size.height
        // Each bar is 17% of the width, with a 10% gap between bars, and all bars rest on a
        // baseline at 86% of the height. At 22 dp, bw is about 3.7 dp and gap is 2.2 dp.
        val bw = w * 0.17f; val gap = w * 0.10f; val base = h * 0.86f
        // 三根上升長條（由左而右 34% 58% 82% 高）
        listOf(0.34f, 0.58f, 0.82f).forEachIndexed { i, frac ->
            val bh = h * frac
            // Bar i starts at 13% + i·27% of the width, so the third bar spans 67% to 84%. The top
            // is base − bh so each bar grows upward, and a corner radius of bw/2 fully rounds its
            // ends.
            drawRoundRect(barBottomColor,
                Offset(w * 0.13f + i * (bw + gap), base - bh), Size(bw, bh), CornerRadius(bw / 2))
        }
        // 底部橫條
        val pr = h * 0.075f
        // The base bar sits 3.5% of the height below the baseline and is pr = 7.5% of the height
        // thick. The dot is centred over the third bar, pr above its top.
        drawRoundRect(barBottomColor, Offset(w * 0.06f, base + h * 0.035f),
            Size(w * 0.88f, pr), CornerRadius(h * 0.04f))
        // 頂端圓點（最右長條上方）
        drawCircle(barTopColor, w * 0.085f,
            Offset(w * 0.13f + 2 * (bw + gap) + bw / 2, base - h * 0.82f - pr))
    }
}
