/*
 * Holds the root composable lambda, which shows StockLibsApp.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.Composable

/** MainActivity 的根畫面內容。 */
object ComposableSingletonsMainActivity {
  internal val content: @Composable () -> Unit = {
    StockLibsApp()
  }
}
