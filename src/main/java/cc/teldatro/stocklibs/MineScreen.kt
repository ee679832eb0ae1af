/*
 * Renders the account tab as one vertically scrolling column of cards: a profile header, a share
 * card, language and skin pickers, a list of account pages, and a version, update and sign-out
 * section. The account JSON and avatar bitmap are fetched off the main thread in a LaunchedEffect
 * and kept in remembered state, which decides which header is drawn: a spinner while loading, the
 * profile when an account came back, or a sign-in prompt otherwise. Picking a new avatar goes
 * through the system content picker and then bumps a reload counter, which restarts that fetch.
 * Every tap navigates through nav, while language and skin choices go back to the caller through
 * onLang and onSkin via DropdownRow.
 */
package cc.teldatro.stocklibs

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun MineScreen(nav: Nav, lang: String, tabIndex: Int, onLang: (String) -> Unit, skin: Skin, onSkin: (Skin) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // Holds the parsed account payload only when the request and its own "ok" flag both succeeded;
    // null means the sign-in card is shown instead of the profile.
    var account by remember { mutableStateOf<JSONObject?>(null) }
    // False from the start of each fetch until both the account and the avatar have been loaded,
    // so the header shows a spinner rather than briefly flashing the sign-in card.
    var accountReady by remember { mutableStateOf(false) }
    // Counter whose only job is to act as a LaunchedEffect key: incrementing it, as the avatar
    // picker does, forces a fresh account fetch.
    var reload by remember { mutableStateOf(0) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Avatar bitmap loaded from member avatar URL.
    var avatar by remember { mutableStateOf<android.graphics.Bitmap?>(null) }

    // Restarts whenever the language, the reload counter or the selected tab changes; a restart
    // cancels any fetch still in flight, so only the latest run writes state.
    LaunchedEffect(lang, reload, tabIndex) {
        accountReady = false
        val r = withContext(Dispatchers.IO) { fetchAccount(lang) }
        // A response that failed at the transport level, or whose JSON has "ok" false or missing,
        // leaves account null, which the header treats as signed out.
        account = r.json?.takeIf { r.ok && it.optBoolean("ok") }
        // Fetch avatar image.
        val avatarUrl = account?.optJSONObject("user")?.optString("avatar") ?: ""
        // The avatar is fetched only after the account, because its URL comes from the account
        // payload; optString yields an empty string for a missing key, which skips the download
        // and clears any old bitmap.
        avatar = if (avatarUrl.isNotEmpty()) {
            withContext(Dispatchers.IO) { Api.image(avatarUrl) }
        } else null
        accountReady = true
    }

    // Image picker launcher.
    val pickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch{
            // The callback both shows the new bitmap at once and increments reload so the account
            // data is refetched; the coroutine is tied to this composable's scope and is cancelled
            // if the screen leaves composition.
            pickAvatar(nav, lang, context, uri) { newAvatar -> avatar = newAvatar; reload++ }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        CardBox(Modifier.padding(top = 12.dp)) {
            // Three-way header: spinner while loading, profile card when an account exists,
            // sign-in prompt otherwise.
            if (!accountReady) {
                Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            } else if (account != null) {
                // Safe to force-unwrap here because the branch condition just checked account for
                // null within the same composition pass.
                val acc = account!!
                val user = acc.optJSONObject("user")
                val mem = acc.optJSONObject("membership")
                val points = acc.optJSONObject("points")
                val counts = acc.optJSONObject("counts")
                Column(Modifier.fillMaxWidth().padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Avatar (tap to pick new image).
                        Box(
                            Modifier.size(64.dp).clip(CircleShape).background(scheme.primary.copy(alpha = 0.16f))
                                .clickable { pickerLauncher.launch("image/*") },
                            contentAlignment = Alignment.Center,
                        ) {
                            // When no avatar bitmap exists, the circle shows the first character
                            // of the nickname instead, or "—" when the nickname is missing or
                            // empty.
                            if (avatar != null) {
                                Image(
                                    bitmap = avatar!!.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier.size(64.dp).clip(CircleShape),
                                )
                            } else {
                                Text(
                                    (user?.optString("nickname").orEmpty().ifEmpty { "—" }.take(1)),
                                    color = scheme.primary,
                                    fontSize = 26.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(user?.optString("nickname").orEmpty().ifEmpty { "—" }, color = scheme.onSurface, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(2.dp))
                            Text(L.get("avatarHint", lang), color = scheme.onSurfaceVariant, fontSize = 11.sp)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // Membership tier + days left. Tap the badge / upgrade arrow
                    // to open the member page.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Falls back to "demo" only when the whole membership object is absent; a
                        // membership object without a tier key yields an empty string, so the
                        // badge is then blank.
                        val tier = mem?.optString("tier") ?: "demo"
                        Text(tier.uppercase(), color = scheme.primary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(scheme.primary.copy(alpha = 0.16f))
                                .padding(horizontal = 7.dp, vertical = 2.dp).clickable { nav.push(Page.Member) })
                        Spacer(Modifier.width(8.dp))
                        Text("${mem?.optInt("days_left") ?: 0}d", color = scheme.onSurfaceVariant, fontSize = 11.sp)
                        // Upgrade entry shown for any tier except ultra and svip.
                        if (tier.lowercase() != "ultra" && tier.lowercase() != "svip") {
                            // The tier check ignores case, so "SVIP" or "Ultra" hide the upgrade
                            // link while, for example, "vip" or "demo" show it.
                            Spacer(Modifier.width(8.dp))
                            Text(L.get("memberUpgrade", lang) + " ›", color = scheme.primary, fontSize = 11.sp,
                                modifier = Modifier.clickable { nav.push(Page.Member) })
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    // Index of the watchlist tab, falling back to the first tab.
                    val watchTab = LocalAppConf.current.tabs.indexOfFirst { it.id == "watch" }.coerceAtLeast(0)
                    // Points balance / watchlist / formulas quick stat strip.
                    Row(Modifier.fillMaxWidth()) {
                        // Each count falls back to 0 when its parent object is missing, and optInt
                        // also gives 0 for a missing key, so the strip always shows three numbers.
                        StatCell(L.get("pointsBalance", lang), "${points?.optInt("balance") ?: 0}", Modifier.weight(1f).clickable { nav.push(Page.Points) })
                        // Uses the watchlist tab index found above; when no tab has the id
                        // "watch", indexOfFirst returns -1 and the clamp turns it into 0, so the
                        // tap opens the first tab.
                        StatCell(L.get("watch", lang), "${counts?.optInt("watchlist") ?: 0}", Modifier.weight(1f).clickable { nav.goTab(watchTab) })
                        StatCell(L.get("myFormulas", lang), "${counts?.optInt("formulas") ?: 0}", Modifier.weight(1f).clickable { nav.push(Page.MyFormulas) })
                    }
                }
            } else {
                Column(Modifier.fillMaxWidth().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(L.get("signIn", lang), color = scheme.onSurface, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(L.get("signInHint", lang), color = scheme.onSurfaceVariant, fontSize = 13.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(14.dp))
                    Button(onClick = { nav.push(Page.Login) }, modifier = Modifier.fillMaxWidth()) { Text(L.get("signIn", lang)) }
                }
            }
        }

        // This extra card appears only for a loaded account, so signed-out users never see it.
        if (account != null) {
            CardBox(Modifier.padding(top = 12.dp)) {
                Row(Modifier.fillMaxWidth().clickable { nav.push(Page.Screener) }.padding(16.dp)) {
                    Text("↗", color = scheme.primary, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Share-the-app card.
        CardBox(Modifier.padding(top = 12.dp)) {
            Row(
                Modifier.fillMaxWidth().clickable {
                    // Builds a plain-text send intent whose subject joins the share title and
                    // brand name, and whose body comes from shareAppText with its placeholders
                    // filled in.
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_SUBJECT, L.get("shareApp", lang) + " · " + L.get("brandName", lang))
                    intent.putExtra(Intent.EXTRA_TEXT, shareAppText(lang))
                    // Wrapping the intent in a chooser lets the user pick the target app; if no
                    // activity can take the intent, the exception is caught and a toast is shown
                    // instead of crashing.
                    try {
                        context.startActivity(Intent.createChooser(intent, L.get("shareChooser", lang)))
                    } catch (e: ActivityNotFoundException) {
                        nav.toast(L.get("shareUnavailable", lang))
                    }
                }.padding(horizontal = 16.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(46.dp).clip(RoundedCornerShape(13.dp)).background(scheme.primary.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("↗", color = scheme.primary, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(13.dp))
                Column(Modifier.weight(1f)) {
                    Text(L.get("shareApp", lang), color = scheme.onSurface, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(3.dp))
                    Text(L.get("shareAppHint", lang), color = scheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(7.dp))
                    Text(L.get("shareApp", lang) + "  →", color = scheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Language + skin selectors.
        SectionTitle(L.get("appearance", lang))
        CardBox {
            // LANGS holds (code, label) pairs; the row shows the label whose code matches the
            // current language, or the raw code when none matches, and passes the picked code to
            // onLang.
            DropdownRow(L.get("language", lang), LANGS.firstOrNull { it.first == lang }?.second ?: lang, LANGS, onLang)
            ThinDivider()
            // Options are keyed by enum constant name, so Skin.valueOf on the picked key always
            // finds a constant, since every option comes from Skin.entries.
            DropdownRow(L.get("skin", lang), L.get(skin.key, lang), Skin.entries.map { it.name to L.get(it.key, lang) }) { onSkin(Skin.valueOf(it)) }
        }

        SectionTitle(L.get("account", lang))
        CardBox {
            // Each entry pairs a text key with its destination page; the key serves both as the
            // row label and as the lookup in needLogin.
            val items = listOf(
                "scrTitle" to Page.Screener, "member" to Page.Member, "messages" to Page.Messages, "points" to Page.Points,
                "orders" to Page.Orders, "subscriptions" to Page.Subscriptions, "favorites" to Page.Favorites,
                "myFormulas" to Page.MyFormulas, "sim" to Page.Sim, "profile" to Page.Profile, "password" to Page.Password,
            )
            // Holds every item key except "scrTitle", so the screener is the only page in this
            // list reachable without signing in.
            val needLogin = setOf("member", "messages", "points", "orders", "subscriptions", "favorites", "myFormulas", "sim", "profile", "password")
            // A divider goes before every row but the first, giving n-1 dividers for n rows.
            items.forEachIndexed { i, (key, page) ->
                if (i > 0) ThinDivider()
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // The login check runs at tap time, not at composition, so it reflects the
                        // sign-in state when the row is pressed; a signed-out user gets a toast
                        // and is sent to the login page instead.
                        if (key in needLogin && !Api.loggedIn) { nav.toast(L.get("needLogin", lang)); nav.push(Page.Login) } else nav.push(page)
                    }.padding(horizontal = 16.dp, vertical = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) { Text(L.get(key, lang), color = scheme.onSurface, fontSize = 15.sp); Spacer(Modifier.weight(1f)); Text("›", color = scheme.onSurfaceVariant) }
            }
        }

        SectionTitle(L.get("about", lang))
        CardBox {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 15.dp)) {
                Text(L.get("version", lang), color = scheme.onSurfaceVariant, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                // Shows the version and build together, e.g. version 2.1 with build 40 reads "2.1
                // (40)".
                Text("${Api.APP_VERSION} (${Api.APP_BUILD})", color = scheme.onSurface, fontSize = 14.sp)
            }
            ThinDivider()
            // The update check runs as a coroutine in the screen's scope, so tapping does not
            // block the UI thread, and the work is cancelled if the screen leaves composition.
            Row(
                Modifier.fillMaxWidth().clickable { scope.launch { checkAppUpdate(nav, lang, context) } }.padding(horizontal = 16.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(L.get("checkUpdate", lang), color = scheme.onSurface, fontSize = 15.sp)
                Spacer(Modifier.weight(1f))
                Text("›", color = scheme.onSurfaceVariant)
            }
            // The sign-out row is drawn only while Api.loggedIn is true; its tap signs out through
            // nav and then shows the sign-out text as a toast.
            if (Api.loggedIn) {
                ThinDivider()
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { nav.signOut(); nav.toast(L.get("signOut", lang)) }
                        .padding(horizontal = 16.dp, vertical = 15.dp),
                ) {
                    Text(L.get("signOut", lang), color = scheme.error, fontSize = 15.sp)
                }
            }
        }
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Fills the "{app}", "{download}" and "{web}" placeholders of the share template with the brand
 * name and site addresses built from lang; replace swaps every occurrence, and a placeholder
 * missing from the template is simply not substituted.
 */
private fun shareAppText(lang: String): String {
    val tpl = L.get("shareMessage", lang)
    return tpl.replace("{app}", L.get("brandName", lang))
        .replace("{web}", "https://www.app.example/$lang")
        .replace("{download}", "https://www.app.example/$lang/download")
}

/**
 * Draws a single stat as a bold value above a smaller label; the caller's modifier carries both
 * the equal weight and the click handler.
 */
@Composable
private fun StatCell(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.Start) {
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}

/** Settings row that opens a dropdown menu. */
@Composable
fun DropdownRow(label: String, value: String, options: List<Pair<String, String>>, onPick: (String) -> Unit) {
    // The menu's open flag lives in each row's own remembered state, so the language and skin
    // menus open and close independently.
    var open by remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme
    Box {
        Row(
            Modifier.fillMaxWidth().clickable { open = true }.padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = scheme.onSurfaceVariant, fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            Text(value, color = scheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text("  ▾", color = scheme.onSurfaceVariant, fontSize = 12.sp)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each option shows its display text v but reports its key k; the menu is closed
            // before onPick runs, so a caller that rebuilds the screen still finds the menu shut.
            options.forEach { (k, v) ->
                DropdownMenuItem(text = { Text(v) }, onClick = { open = false; onPick(k) })
            }
        }
    }
}
