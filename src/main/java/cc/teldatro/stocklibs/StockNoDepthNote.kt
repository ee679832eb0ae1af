/*
 * Shows the localized "noDepth" message as small muted text inside a Column, using the language
 * and color scheme fixed at construction.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 行情深度不可用提示。
class StockNoDepthNote(private val lang: String, private val cs: ColorScheme) {
    /**
     * The ColumnScope receiver means Content can only be called from inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(L.get("noDepth", lang), modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), color = cs.onSurfaceVariant, fontSize = 12.sp)
    }
}
