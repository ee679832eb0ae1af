/*
 * Renders the user's personal lists: own formulas, subscriptions, favorites (split into favorited
 * formulas, likes and own comments) and messages. Each screen fetches JSON on Dispatchers.IO
 * inside a LaunchedEffect keyed on lang, keeps the rows and a loading flag in remembered state,
 * and shows a loading box, an empty box or a scrolling card of rows. Formula rows go through
 * briefFromMine into a FormulaBrief and open Page.Formula through nav. Messages expand inline and
 * are marked read from a remembered coroutine scope, while loadMessages fills both the row list
 * and the unread count.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The lists endpoints return slightly different fields for the same formula card;
// normalise whatever we got into one FormulaBrief so the shared rows/cards apply.
internal fun briefFromMine(o: JSONObject, lang: String) = FormulaBrief(
    code = o.optString("code"),
    name = i18nOf(o, "name_json", lang),
    desc = i18nOf(o, "desc_json", lang),
    author = o.optString("author"),
    isPlatform = o.optString("source") == "platform",
    forwardRet = numOf(o, "forward_ret"),
    trackDays = o.optInt("track_days"),
    latestHitCount = o.optInt("latest_hit_count"),
    useCount = o.optJSONObject("counts")?.optInt("views") ?: o.optInt("use_count"),
    // Falls back to subscriber_count when subscribers is missing or zero.
    subscriberCount = o.optInt("subscribers").takeIf { it != 0 } ?: o.optInt("subscriber_count"),
    favs = o.optJSONObject("counts")?.optInt("favs") ?: o.optInt("favs"),
    chargeMode = o.optString("charge_mode"),
    priceCny = o.optDouble("price_cny", 0.0),
    licensePoints = o.optInt("license_points"),
    trackingPointsPerDay = o.optInt("tracking_points_per_day"),
)

// A "我的公式" row: name + status subtitle, right tap → edit.
@Composable
fun MyFormulasScreen(nav: Nav, lang: String) {
    val c = MaterialTheme.colorScheme
    // Raw JSON objects are kept rather than briefs, because the row also reads fields that
    // FormulaBrief does not carry, such as status and the code used by the edit link.
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // A counter used as an extra effect key: any change to its value reruns the fetch below even
    // when lang stays the same.
    val reload = remember { mutableStateOf(0) }
    LaunchedEffect(lang, reload.value) {
        // loading is set before the fetch so a rerun after a lang change shows the spinner again
        // instead of the old rows. The network call runs on the IO dispatcher, and the state
        // writes after it happen back on the effect's own context.
        loading.value = true; val r = withContext(Dispatchers.IO) { fetchMyFormulasMine(lang) }
        rows.value = items(r.json, "formulas"); loading.value = false
    }
    // Scroll so the bottom row isn't cropped.
    Column(Modifier.fillMaxSize()) {
        // weight(1f) makes the box take all height left in the Column, which centres the loader's
        // area below nothing else.
        if (loading.value) Box(Modifier.weight(1f)) { LoadingBox(L.get("loading", lang)) }
        else {
        // 新建公式置顶。
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) { OutlinedButton(
            onClick = { nav.push(Page.FormulaEdit("")) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("＋ ${L.get("feNew", lang)}", fontSize = 13.sp) } }
        // The empty state sits under the New button, so a user with no formulas can still create
        // one.
        if (rows.value.isEmpty()) Box(Modifier.weight(1f)) { StateBox(L.get("empty", lang)) }
        else Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        CardBox {
            rows.value.forEachIndexed { idx, o ->
                if (idx > 0) ThinDivider()
                // The brief is rebuilt for every row on each recomposition. It is what
                // Page.Formula receives when the row is tapped.
                val b = briefFromMine(o, lang)
                // The whole row opens the formula detail. The edit label below has its own
                // clickable, so a tap inside its bounds goes to the editor instead of the detail
                // page.
                Row(
                    Modifier.fillMaxWidth().clickable { nav.push(Page.Formula(b)) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 无 status 时显示 code
                    Column(Modifier.weight(1f)) {
                        Text(b.name, color = c.onSurface, fontSize = 15.sp, maxLines = 1)
                        Spacer(Modifier.height(2.dp))
                        Text(o.optString("status").ifEmpty { b.code }, color = c.onSurfaceVariant, fontSize = 11.sp)
                    }
                    // Editing passes the row's code, while the New button passes an empty string,
                    // so FormulaEdit receives "" only for a new formula unless a row has no code.
                    Text(L.get("feTitle", lang), fontSize = 12.sp, color = c.primary,
                        modifier = Modifier.clickable { nav.push(Page.FormulaEdit(o.optString("code"))) }
                            .padding(horizontal = 8.dp, vertical = 4.dp))
                }
            }
        }
        // Bottom gap inside the scroll area so the last card edge clears the screen bottom.
        Spacer(Modifier.height(24.dp))
        }
        }
    }
}

// Shared formula-card rows for subscriptions (favorites has its own sectioned layout).
@Composable
private fun FormulaCardList(nav: Nav, lang: String, rows: List<JSONObject>, empty: String) {
    // Returning early keeps the scrolling column from composing at all when there is nothing to
    // list.
    if (rows.isEmpty()) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { StateBox(empty) }; return }
    // 与 MyFormulas 同样：可滚动 + 下方留白，避免底行被切掉。
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        CardBox {
            rows.forEachIndexed { idx, o ->
                if (idx > 0) ThinDivider()
                val b = briefFromMine(o, lang)
                // The subtitle is the status, or the code when status is empty. The third text
                // slot is left blank. The official badge appears only for rows whose source is
                // "platform"; every other source gets null.
                QuoteRow(b.name, o.optString("status").ifEmpty { b.code }, "", b.forwardRet, lang,
                    badge = if (b.isPlatform) L.get("official", lang) else null,
                    disabled = false) { nav.push(Page.Formula(b)) }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

// Subscriptions: same shared formula-card rows.
@Composable
fun SubscriptionsScreen(nav: Nav, lang: String) {
    // Unlike MyFormulasScreen there is no reload counter, so this list refetches only when lang
    // changes.
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // The loading flag drives the Box below. FormulaCardList is composed only after the fetch has
    // finished.
    LaunchedEffect(lang) {
        loading.value = true; val r = withContext(Dispatchers.IO) { fetchSubscriptionsMine(lang) }
        rows.value = items(r.json, "subscriptions"); loading.value = false
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (loading.value) LoadingBox(L.get("loading", lang))
        else FormulaCardList(nav, lang, rows.value, L.get("empty", lang))
    }
}

// Favorites: favorited formulas + liked items + my comments, sectioned.
@Composable
fun FavoritesScreen(nav: Nav, lang: String) {
    val c = MaterialTheme.colorScheme
    val favs = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val likes = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val comments = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    LaunchedEffect(lang) {
        loading.value = true; val r = withContext(Dispatchers.IO) { fetchFavoritesMine(lang) }
        favs.value = items(r.json, "favorites"); likes.value = items(r.json, "likes")
        comments.value = items(r.json, "comments"); loading.value = false
    }
    // While loading, the loader is emitted directly and the function returns. Nothing below it is
    // composed until all three lists have been set.
    if (loading.value) { LoadingBox(L.get("loading", lang)); return }
    // The page-wide empty state appears only when all three lists are empty. If any one has rows,
    // only the non-empty sections are drawn.
    if (favs.value.isEmpty() && likes.value.isEmpty() && comments.value.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { StateBox(L.get("empty", lang)) }; return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        if (favs.value.isNotEmpty()) {
            SectionTitle(L.get("favorites", lang)); CardBox {
                favs.value.forEachIndexed { idx, o ->
                    if (idx > 0) ThinDivider(); val b = briefFromMine(o, lang)
                    // Favorites show the description as subtitle, unlike subscriptions, which show
                    // status or code.
                    QuoteRow(b.name, b.desc, "", b.forwardRet, lang,
                        disabled = false) { nav.push(Page.Formula(b)) }
                }
            }
        }
        if (likes.value.isNotEmpty()) {
            SectionTitle(L.get("likes", lang)); CardBox {
                likes.value.forEachIndexed { idx, o ->
                    if (idx > 0) ThinDivider(); val b = briefFromMine(o, lang)
                    // Likes use the same brief and row layout as favorites and also open
                    // Page.Formula.
                    QuoteRow(b.name, b.desc, "", b.forwardRet, lang,
                        disabled = false) { nav.push(Page.Formula(b)) }
                }
            }
        }
        if (comments.value.isNotEmpty()) {
            SectionTitle(L.get("myComments", lang)); CardBox {
                // Comment rows are not converted to briefs and are not clickable; they only
                // display text.
                comments.value.forEachIndexed { idx, o ->
                    if (idx > 0) ThinDivider()
                    Column(Modifier.fillMaxWidth().padding(16.dp)) {
                        // The heading is the localized name_json of the commented item, resolved
                        // for the current lang.
                        Text(i18nOf(o, "name_json", lang), color = c.primary, fontSize = 13.sp)
                        Spacer(Modifier.height(4.dp)); Text(o.optString("body"), color = c.onSurface, fontSize = 14.sp)
                        // Both parts are joined unconditionally, so at "A" with an empty status
                        // renders as "A · ".
                        Spacer(Modifier.height(4.dp)); Text(o.optString("at") + " · " + o.optString("status"), color = c.onSurfaceVariant, fontSize = 11.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

// Message center: tap marks read; a banner offers "mark all read".
@Composable
fun MessagesScreen(nav: Nav, lang: String) {
    val c = MaterialTheme.colorScheme
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val unread = remember { mutableStateOf(0) }
    val loading = remember { mutableStateOf(true) }
    // -1 marks that no message is expanded; any other value is the id of the single open row.
    val openId = remember { mutableStateOf(-1) }
    val scope = rememberCoroutineScope()
    // loadMessages writes both rows and unread, so the banner count and the list come from the
    // same response.
    LaunchedEffect(lang) { loading.value = true; loadMessages(lang, rows, unread); loading.value = false }
    Column(Modifier.fillMaxSize()) {
        if (loading.value) Box(Modifier.weight(1f)) { LoadingBox(L.get("loading", lang)) }
        else if (rows.value.isEmpty()) Box(Modifier.weight(1f)) { StateBox(L.get("noMessages", lang)) }
        else {
            // The mark-all banner appears only when the server reports at least one unread
            // message. Its text is just the bare count.
            if (unread.value > 0) Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(unread.value.toString(), fontSize = 12.sp, color = c.primary)
                Spacer(Modifier.weight(1f))
                // The launch uses the composition's scope, so the work is cancelled if the screen
                // leaves composition. The rows and unread holders are handed over so the callee
                // can write to them.
                TextButton(onClick = { scope.launch { reloadMessagesAfterReadAll(lang, rows, unread) } }) { Text(L.get("markRead", lang), fontSize = 12.sp) }
            }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                CardBox {
                    rows.value.forEachIndexed { idx, o ->
                        if (idx > 0) ThinDivider()
                        // optInt gives 0 when id is missing, so rows without an id share id 0 and
                        // expand together.
                        val id = o.optInt("id"); val read = o.optBoolean("read"); val open = openId.value == id
                        Column(Modifier.fillMaxWidth().clickable {
                            // Tapping the open row collapses it, and tapping another row moves the
                            // expansion there, so at most one body is shown.
                            openId.value = if (open) -1 else id
                            // Only unread rows trigger a server call. Already-read rows just
                            // toggle open and closed.
                            if (!read) scope.launch { markMessageReadAndReload(id, lang, rows, unread) }
                        }.padding(16.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A 7dp box clipped with a 4dp corner radius is fully rounded,
                                // because 4 is at least half of 7, so the unread marker draws as a
                                // dot.
                                if (!read) { Box(Modifier.size(7.dp).clip(RoundedCornerShape(4.dp)).background(c.primary)); Spacer(Modifier.width(6.dp)) }
                                Text(o.optString("title"), color = c.onSurface, fontSize = 14.sp,
                                    fontWeight = if (read) FontWeight.Normal else FontWeight.SemiBold)
                            }
                            Spacer(Modifier.height(4.dp)); Text(o.optString("at"), color = c.onSurfaceVariant, fontSize = 11.sp)
                            // The body is composed only for the expanded row. Collapsed rows show
                            // just the title and time.
                            if (open) { Spacer(Modifier.height(8.dp)); Text(o.optString("body"), color = c.onSurface, fontSize = 13.sp, lineHeight = 20.sp) }
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * As a suspend function it must be called from a coroutine. The request runs on the IO dispatcher,
 * and the results are written to the caller's state holders afterwards.
 */
internal suspend fun loadMessages(lang: String, rows: androidx.compose.runtime.MutableState<List<JSONObject>>, unread: androidx.compose.runtime.MutableState<Int>) {
    val r = withContext(Dispatchers.IO) { Api.get("/api/app/messages?lang=$lang") }
    // When the response has no JSON body, unread falls back to 0, which hides the mark-all banner.
    rows.value = items(r.json); unread.value = r.json?.optInt("unread") ?: 0
}
