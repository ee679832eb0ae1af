/*
 * When its effect is disposed, it resets the activity's requested orientation to unspecified, so
 * the system chooses it again.
 */
package cc.teldatro.stocklibs

import android.app.Activity
import android.content.pm.ActivityInfo

import androidx.compose.runtime.DisposableEffectResult

private class OrientationRestore(private val act: Activity) : DisposableEffectResult {
    override fun dispose() { act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
}
