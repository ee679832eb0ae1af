/*
 * Lets a DisposableEffect run two cleanup callbacks on disposal, off first and then offSec.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.DisposableEffectResult

class HomeDispose(
    private val off: () -> Unit,
    private val offSec: () -> Unit,
) : DisposableEffectResult  {
    override fun dispose() {
        off()
        offSec()
    }
}
