/*
 * Two account-editing forms: the nickname and the password change. Each keeps its inputs, a busy
 * flag and separate error and success texts in remembered state. Each hands those holders to a
 * suspend submit helper launched from a composition coroutine scope. The profile form first loads
 * the account through fetchAccount in a LaunchedEffect keyed on lang and a reload counter. It
 * appears only after a load that passed both the transport and the body's ok flag. The password
 * form loads nothing and checks only the new password's length before submitting.
 */
package cc.teldatro.stocklibs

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Profile: the nickname, prefilled from the account.
@Composable
fun ProfileScreen(nav: Nav, lang: String) {
    val c = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val nick = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val ok = remember { mutableStateOf("") }
    // This effect resets only loading at the start; failed is overwritten when the result arrives.
    LaunchedEffect(lang, reload.value) {
        loading.value = true
        val r = withContext(Dispatchers.IO) { fetchAccount(lang) }
        // acc survives only when the transport and the body's ok flag both pass; anything else
        // sets failed below.
        val acc = r.json?.takeIf { r.ok && it.optBoolean("ok") }
        failed.value = acc == null
        // A missing user object or nickname ends as an empty string through orEmpty, so the field
        // starts empty and Save stays disabled until text is typed.
        nick.value = acc?.optJSONObject("user")?.optString("nickname").orEmpty()
        loading.value = false
    }
    when {
        // loading is tested first because a retry sets it while failed still holds true from the
        // last run.
        loading.value -> Box(Modifier.fillMaxSize()) { LoadingBox(L.get("loading", lang)) }
        failed.value -> Box(Modifier.fillMaxSize()) { StateBox(L.get("loadFail", lang), L.get("retry", lang)) { reload.value++ } }
        else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            CardBox(Modifier.padding(top = 12.dp)) {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    // Typing clears both messages here, where the redeem form clears only its
                    // error.
                    StockLibsInput(value = nick.value, onValueChange = { nick.value = it; err.value = ""; ok.value = "" }, label = L.get("nickLabel", lang))
                    if (err.value.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(err.value, color = c.error, fontSize = 13.sp) }
                    if (ok.value.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(ok.value, color = c.primary, fontSize = 13.sp) }
                    Spacer(Modifier.height(14.dp))
                    StockLibsPrimaryButton(
                        text = L.get("save", lang),
                        onClick = { scope.launch { submitProfile(busy, err, ok, nick, nav, lang) } },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value && nick.value.isNotBlank(),
                        loading = busy.value,
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// Password change: current password, new password twice.
@Composable
fun PasswordScreen(nav: Nav, lang: String) {
    val c = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val old = remember { mutableStateOf("") }
    val nw = remember { mutableStateOf("") }
    val again = remember { mutableStateOf("") }
    // One toggle shows or hides all three fields.
    val show = remember { mutableStateOf(false) }
    // busy is passed to the helper as a holder and read by the button for enabled and loading.
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val ok = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        CardBox(Modifier.padding(top = 12.dp)) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                // Editing any field clears err but not ok, so a success text stays while the form
                // is changed.
                PwField(old.value, { old.value = it; err.value = "" }, L.get("oldPwd", lang), show.value, { show.value = !show.value })
                Spacer(Modifier.height(10.dp))
                PwField(nw.value, { nw.value = it; err.value = "" }, L.get("newPwd", lang), show.value, { show.value = !show.value })
                Spacer(Modifier.height(10.dp))
                PwField(again.value, { again.value = it; err.value = "" }, L.get("newPwdAgain", lang), show.value, { show.value = !show.value })
                if (err.value.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(err.value, color = c.error, fontSize = 13.sp) }
                if (ok.value.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(ok.value, color = c.primary, fontSize = 13.sp) }
                Spacer(Modifier.height(14.dp))
                // The length check runs before any coroutine starts: a 5-character new password
                // only sets err, while 6 characters go on, with all three field states, to
                // submitPasswordChange. enabled asks only for non-empty fields, so spaces count as
                // input.
                StockLibsPrimaryButton(
                    text = L.get("save", lang),
                    onClick = {
                        // The same 6-character minimum as sign-in; the rest is checked by the server.
                        if (nw.value.length < 6) err.value = L.get("pwdTooShort", lang)
                        else scope.launch { submitPasswordChange(busy, err, ok, old, nw, again, lang) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value && old.value.isNotEmpty() && nw.value.isNotEmpty() && again.value.isNotEmpty(),
                    loading = busy.value,
                )
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
