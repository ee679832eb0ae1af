/*
 * Renders the zoom value as a small tappable label, and a tap sets zoom back to 1 and pan start to
 * 0 together.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Small "Nx" zoom indicator (empty near 1x); tap resets zoom + pan. */
@Composable
fun ZoomLabel(cs: ColorScheme, zoom: MutableState<Float>, panStart: MutableState<Float>) {
	// Values up to 1.02 give an empty string, so 1.01 shows nothing while 1.46 shows "1.5x".
	Text(
		if (zoom.value > 1.02f) "%.1fx".format(zoom.value) else "",
		fontSize = 11.sp, color = cs.primary,
		modifier = Modifier.clickable { zoom.value = 1f; panStart.value = 0f }.padding(horizontal = 8.dp))
}
