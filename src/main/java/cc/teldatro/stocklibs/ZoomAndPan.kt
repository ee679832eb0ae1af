package cc.teldatro.stocklibs

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.max

// Two-finger pinch = zoom, and drag pans the pinned window (centre-anchored). A
// single finger keeps just crosshairing, honouring the pressed flag so it never
// re-pins after the second finger lifts.
/** Waits for the first touch, then two-finger pinch zooms (centre-anchored) and drags pan; a single finger only crosshairs (pressed-aware). */
suspend fun AwaitPointerEventScope.zoomAndPan(
    total: Int, boxW: Float, cross: MutableState<Offset?>, zoom: MutableState<Float>, panStart: MutableState<Float>,
) {
    // The gesture starts even when another handler already consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    cross.value = down.position
    var multi = false
    do {
        val ev = awaitPointerEvent()
        // position of the fingers still touching THIS event (after one lifts, only the
        // remaining one is pressed). Liftoff leftovers have pressed == false.
        val pressed = ev.changes.filter { it.pressed }
        if (pressed.size >= 2) {
            cross.value = null
            // Series of 8 bars or fewer never zoom or pan, but the pinch is still consumed.
            if (total > 8) {
                val dz = ev.calculateZoom()   // pinch scale this event
                val pan = ev.calculatePan()   // two-finger drag this event
                // Example: total 100 at zoom 1 gives oldWin 100. A 2x pinch gives newWin 50, so
                // panStart becomes 0 + 50 - 25 = 25, which keeps bar 50 centred.
                val oldWin = max(2f, total / zoom.value)
                val nz = (zoom.value * dz).coerceIn(1f, 8f)
                val newWin = max(2f, total / nz)
                // zoom keeps the view centred; dragging right reveals earlier bars.
                panStart.value = (panStart.value + oldWin / 2f - newWin / 2f - pan.x / boxW * newWin).coerceIn(0f, max(0f, total - newWin))
                zoom.value = nz
            }
            ev.changes.forEach { if (it.positionChanged()) it.consume() }
            // This stays set for the rest of the gesture, so a leftover finger never resumes
            // crosshairing.
            multi = true
        } else if (pressed.size == 1 && !multi) {
            cross.value = pressed[0].position   // single-finger crosshair
        }
    } while (ev.changes.any { it.pressed })   // until every finger is up
    cross.value = null
}
