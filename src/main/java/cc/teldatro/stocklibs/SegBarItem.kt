/*
 * Renders one selectable pill in a lazy list of key/label options. The option's key is compared
 * with active to choose the highlight colours, and a tap passes that key to onPick. The caller
 * supplies the index, which must be within options.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** SegBar 橫向列表內的單一「分段膠囊」項目。 */
internal class SegBarItem(
    private val options: List<Pair<String, String>>,
    private val active: String,
    private val cs: ColorScheme,
    private val onPick: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val (key, label) = options[index]
        // Only the option whose key equals active is highlighted. A key that matches no option
        // leaves every pill unhighlighted.
        val on = key == active
        // Modifier order matters here. The end padding lies outside the clip and background, so it
        // spaces pills 8 dp apart. The inner padding lies inside the clickable area, so the whole
        // pill takes taps.
        val mod = Modifier.padding(end = 8.dp).clip(RoundedCornerShape(16.dp))
            .background(if (on) cs.primary.copy(alpha = 0.16f) else Color.Transparent)
            .clickable { onPick(key) }
            .padding(horizontal = 12.dp, vertical = 7.dp)
        // A selected pill shows primary-coloured semibold text on primary at 16% alpha. Any other
        // pill shows onSurfaceVariant text on a transparent background.
        Box(mod) { Text(label, color = if (on) cs.primary else cs.onSurfaceVariant, fontSize = 13.sp,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal) }
    }
}
