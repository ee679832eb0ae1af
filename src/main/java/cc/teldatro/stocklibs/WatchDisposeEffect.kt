/*
 * Teardown a DisposableEffect returns, holding the unsubscribe callbacks and the shared live map.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WatchDisposeEffect<K, V>(
    private val offs: List<() -> Unit>,
    private val watchLive: MutableState<Map<K, V>>
) : DisposableEffectResult {
    override fun dispose() {
        offs.forEach { it() }
        // Setting a new state value makes readers of watchLive recompose with no quotes.
        watchLive.value = emptyMap()   // 离开时注销全部订阅并清空实时行情
    }
}
