package cc.teldatro.stocklibs

import androidx.compose.runtime.DisposableEffectResult

/** 离开 composition 时调用 off 解绑。 */
class OffOnDispose(private val off: () -> Unit) : DisposableEffectResult {
    override fun dispose() = off()
}
