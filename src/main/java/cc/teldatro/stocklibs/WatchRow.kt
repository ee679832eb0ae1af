/*
 * Shows two tappable glyphs: one opens the full chart through Nav, and the other adds or removes
 * the stock from the watchlist. watchKnownState and inWatchState are shared with the caller. An
 * unknown state sends the user to login without a request. A toggle posts on the IO dispatcher,
 * then stores the server's answer in inWatchState, or marks the state unknown again on 401.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** "Open chart" (⤢) and "toggle watchlist" (☆/★) buttons, right of the name row.
 * The star is filled only when the watch state is known and the stock is in the watchlist. */
class WatchRow(
    private val cs: ColorScheme, private val nav: Nav,
    private val market: String, private val symbol: String, private val name: String, private val lang: String,
    private val scope: CoroutineScope,
    private val watchKnownState: MutableState<Boolean>, private val inWatchState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("⤢", color = cs.primary, fontSize = 18.sp,
                modifier = Modifier.clickable { nav.openChart(market, symbol, name) }.padding(horizontal = 10.dp, vertical = 4.dp))
            // The glyph needs both flags, but its colour reads only inWatchState. So with the
            // state unknown and inWatch true, a hollow star is drawn in the primary colour.
            Text(
                if (watchKnownState.value && inWatchState.value) "★" else "☆",
                color = if (inWatchState.value) cs.primary else cs.onSurfaceVariant, fontSize = 20.sp,
                modifier = Modifier.clickable {
                    if (!watchKnownState.value) {
                        // Watch state unknown: ask the user to log in instead of toggling
                        nav.toast(L.get("needLogin", lang)); nav.push(Page.Login)
                    } else scope.launch {
                        // Only the request runs on Dispatchers.IO. The state writes and toasts
                        // below resume in scope's own context.
                        val r = withContext(Dispatchers.IO) { watchToggle(market, symbol, name) }
                        // Clearing watchKnownState makes later taps go straight to login. Any
                        // other failure, or an ok that isn't true, only shows loadFail and leaves
                        // both states unchanged.
                        if (r.status == 401) { watchKnownState.value = false; nav.toast(L.get("needLogin", lang)); nav.push(Page.Login) }
                        else if (r.ok && r.json?.optBoolean("ok") == true) {
                            // The star follows the server's reported result rather than flipping
                            // locally. A missing "added" counts as false, so the stock shows as
                            // removed.
                            val added = r.json?.optBoolean("added") == true; inWatchState.value = added
                            nav.toast(L.get(if (added) "added" else "removed", lang))
                        } else nav.toast(L.get("loadFail", lang))
                    }
                }.padding(horizontal = 12.dp, vertical = 4.dp)
            )
        }
    }
}

/** Toggles the stock in the watchlist (POST /api/app/watchlist/toggle); the answer carries {ok, added}. */
suspend fun watchToggle(market: String, symbol: String, name: String): Api.Res =
    Api.post("/api/app/watchlist/toggle", Api.body("market" to market, "symbol" to symbol, "name" to name))
