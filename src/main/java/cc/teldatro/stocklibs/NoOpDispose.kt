/*
 * Disposal result that does nothing, for effects needing no cleanup.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.DisposableEffectResult

internal object NoOpDispose : DisposableEffectResult {
    override fun dispose() {}
}
