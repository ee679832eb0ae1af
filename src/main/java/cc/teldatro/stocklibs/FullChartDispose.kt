/*
 * Wraps a single cleanup callback that a DisposableEffect runs when disposed.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.DisposableEffectResult

class FullChartDispose(private val off: () -> Unit) : DisposableEffectResult { override fun dispose() { off() } }
