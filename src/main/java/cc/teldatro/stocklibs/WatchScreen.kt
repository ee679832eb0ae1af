/*
 * Renders the watch tab. A keyed LaunchedEffect loads the watchlist and then the feed on IO
 * threads, and sets the signed-out, loading and failed flags. A DisposableEffect subscribes one
 * realtime channel per listed stock, and each accepted push goes into the live map by code. When
 * the UI is drawn, a row's price and change come from the live map first and from the list payload
 * after that.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

/** 自选 tab：自选股（实时推送覆盖现价）+ 入榜提示；未登录时引导登录。session 变化即重载。 */
@Composable
fun WatchScreen(nav: Nav, lang: String, session: Int) {
    val cs = MaterialTheme.colorScheme
    // Holds the last good watchlist. A failed reload leaves it unchanged.
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val feed = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // room:quote:{code} 推送的实时行情，按 code 覆盖行内现价与涨跌幅
    val live = remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    // Starts from Api.loggedIn, so a signed-out first frame shows the sign-in offer at once,
    // without waiting for the effect.
    val signedOut = remember { mutableStateOf(!Api.loggedIn) }
    // A retry bumps this counter. Because it is a key of the effect below, the bump restarts the
    // load.
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(lang, session, reload.value) {
        signedOut.value = !Api.loggedIn
        // Signing out clears both lists, so the previous account's rows never linger. Nothing is
        // requested.
        if (signedOut.value) { rows.value = emptyList(); feed.value = emptyList(); loading.value = false; return@LaunchedEffect }
        // The rows are not cleared here, so during a reload the old list stays on screen instead
        // of the loading box.
        loading.value = true; failed.value = false
        val r = withContext(Dispatchers.IO) { WatchlistFetch(lang) }
        // A 401 (expired session) shows the sign-in offer.
        if (r.status == 401) { signedOut.value = true; loading.value = false; return@LaunchedEffect }
        // The load fails when the HTTP call fails or when the body's ok flag is missing or false.
        if (!r.ok || r.json?.optBoolean("ok") != true) failed.value = true
        else rows.value = items(r.json)
        // The feed is fetched even after a failed list load.
        feed.value = withContext(Dispatchers.IO) { WatchFeedFetch(lang) }
        loading.value = false
    }
    // One quote channel per row; leaving or a new list unsubscribes them all and clears the live map.
    val codes = rows.value.map { "${it.optString("market")}${it.optString("symbol")}".lowercase(Locale.ROOT) }
    // The effect is keyed by the list's contents, so a reload that returns the same codes keeps
    // the current subscriptions.
    DisposableEffect(codes) {
        val offs = codes.map { code ->
            Rt.on("room:quote:$code") { d -> if (d.optString("k") == "q") live.value = live.value + (code to d) }
        }
        WatchDisposeEffect(offs, live)
    }

    Box(Modifier.fillMaxSize()) {
        when {
            signedOut.value -> StateBox(L.get("needLogin", lang), L.get("signIn", lang)) { nav.push(Page.Login) }
            // The loading box appears only while there are no rows yet to show.
            loading.value && rows.value.isEmpty() -> LoadingBox(L.get("loading", lang))
            failed.value -> StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reload.value++ }
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // The stamp is a live dot while the realtime connection is up.
                SectionTitle(L.get("watch", lang), if (Rt.live) "● " + L.get("liveTag", lang) else null)
                if (rows.value.isEmpty()) StateBox(L.get("empty", lang))
                else CardBox {
                    rows.value.forEachIndexed { i, r ->
                        if (i > 0) ThinDivider()
                        val mk = r.optString("market"); val sym = r.optString("symbol"); val nm = r.optString("name")
                        val lv = live.value[codes.getOrNull(i)]
                        // Each field falls back to the list payload while no push has arrived.
                        val last = numOf(lv, "last") ?: numOf(r, "last") ?: numOf(r, "close")
                        val pct = numOf(lv, "pct") ?: numOf(r, "pct")
                        QuoteRow(nm, mk.uppercase(Locale.ROOT) + sym, fmtNum(last), pct, lang,
                            livePill = if (lv != null) L.get("liveTag", lang) else null) { nav.push(Page.Stock(mk, sym, nm)) }
                    }
                }
                if (feed.value.isNotEmpty()) {
                    SectionTitle(L.get("watchFeed", lang))
                    CardBox {
                        feed.value.forEachIndexed { i, f ->
                            if (i > 0) ThinDivider()
                            val sym = f.optString("symbol")
                            // Feed items without a symbol get no click handler.
                            val click = if (sym.isNotEmpty()) Modifier.clickable { nav.push(Page.Stock(f.optString("market"), sym, f.optString("name"))) } else Modifier
                            Column(Modifier.fillMaxWidth().then(click).padding(horizontal = 16.dp, vertical = 12.dp)) {
                                Text(f.optString("title").ifEmpty { f.optString("name") }, fontSize = 14.sp, color = cs.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Spacer(Modifier.height(4.dp))
                                Text(f.optString("time").ifEmpty { f.optString("date") }, fontSize = 11.sp, color = cs.onSurfaceVariant)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}
