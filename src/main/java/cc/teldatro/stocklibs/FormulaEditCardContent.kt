/*
 * Builds a card body where the user picks free or points charging and, in points mode, types a
 * points value. Both choices live in MutableState objects owned by the caller, so the caller reads
 * the current values from them. Labels come from L.get with the given lang, and colours come from
 * the passed ColorScheme.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Returns a lambda with a ColumnScope receiver instead of drawing directly, so nothing is composed
 * until a caller invokes it inside a Column.
 */
fun formulaEditCardContent(
    lang: String,
    cs: ColorScheme,
    free: MutableState<Boolean>,
    points: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.Top) {
        // One chip per mode. A chip is selected when its value equals free.value, so exactly one
        // chip is highlighted at a time.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Free / points toggle chips
            listOf(
                true to L.get("feFree", lang),
                false to L.get("fePoints", lang),
            ).forEach { (value, label) ->
                val selected = free.value == value
                // Clip comes before background so the tint follows the rounded corners. The
                // padding after clickable sits inside the tappable area, so the whole chip
                // responds to taps.
                Box(
                    Modifier
                        .padding(end = 8.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) cs.primary.copy(alpha = 0.16f) else cs.surfaceVariant)
                        .clickable { free.value = value }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                ) {
                    Text(
                        label,
                        color = if (selected) cs.primary else cs.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
            }
            // Switching back to free hides the field but leaves points.value unchanged.
            if (!free.value) {
                Spacer(Modifier.width(6.dp))
                // For example, typing "12a34567" stores "123456".
                OutlinedTextField(
                    value = points.value,
                    // Digits only, at most 6 of them
                    onValueChange = { points.value = it.filter(Char::isDigit).take(6) },
                    singleLine = true,
                    label = { Text(L.get("fePoints", lang)) },
                    modifier = Modifier.width(140.dp),
                )
            }
        }
    }
}
