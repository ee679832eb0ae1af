package cc.teldatro.stocklibs

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Single-finger crosshair (scrub to read levels) plus two-finger pinch-zoom and drag-pan. */
suspend fun PointerInputScope.zoomGestures(
    total: Int, boxW: Float, cross: MutableState<Offset?>, zoom: MutableState<Float>, panStart: MutableState<Float>,
) { awaitEachGesture { zoomAndPan(total, boxW, cross, zoom, panStart) } }
