/*
 * Lists the signed-in user's simulated portfolios and offers a form to create a new one. The load
 * effect is keyed on lang, session and tick; when signed out it returns without a request, and the
 * screen shows a sign-in prompt instead. The create form checks its fields locally, then launches
 * createSim with busy, showNew and tick. Each row shows cash, equity and return against capital,
 * and tapping a row pushes the portfolio's detail page with its id and name.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 模拟交易：我的组合列表 + 新建组合；未登录时请先登录。 */
@Composable
fun SimScreen(nav: Nav, lang: String, session: Int) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val tick = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val showNew = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    // These are the form's starting values, and the field edits filter them to digits.
    val capital = remember { mutableStateOf("100000") }
    val maxPos = remember { mutableStateOf("5") }
    val err = remember { mutableStateOf("") }
    // session is a key so signing in (or out) reloads; tick bumps after a portfolio is created.
    LaunchedEffect(lang, session, tick.value) {
        // When signed out, no request is made. loading is cleared, and rows keep whatever they
        // held before.
        if (!Api.loggedIn) { loading.value = false; return@LaunchedEffect }
        loading.value = true; failed.value = false
        val r = withContext(Dispatchers.IO) { fetchSim(lang) }
        // A load counts as failed when the HTTP call fails or the server's ok flag is not true.
        // rows is set from the response either way.
        failed.value = !(r.ok && r.json?.optBoolean("ok") == true)
        rows.value = items(r.json)
        loading.value = false
    }
    // This is checked on every composition, so signing out shows the prompt at once, whatever the
    // load state.
    if (!Api.loggedIn) {
        Box(Modifier.fillMaxSize()) { StateBox(L.get("needLogin", lang), L.get("signIn", lang)) { nav.push(Page.Login) } }
        return
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
            OutlinedButton(onClick = { showNew.value = !showNew.value; err.value = "" }, modifier = Modifier.fillMaxWidth()) {
                Text("＋ ${L.get("simNew", lang)}", fontSize = 13.sp)
            }
        }
        if (showNew.value) CardBox {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                StockLibsInput(value = name.value, onValueChange = { name.value = it; err.value = "" }, label = L.get("simName", lang))
                Spacer(Modifier.height(8.dp))
                // The limit of 10 digits allows up to 9,999,999,999. The value is parsed as a
                // Double on submit, so it does not overflow Int.
                StockLibsInput(value = capital.value, onValueChange = { capital.value = it.filter(Char::isDigit).take(10); err.value = "" },
                    label = L.get("simCapital", lang), keyboard = KeyboardType.Number)
                Spacer(Modifier.height(8.dp))
                // The limit of 3 digits caps the value at 999.
                StockLibsInput(value = maxPos.value, onValueChange = { maxPos.value = it.filter(Char::isDigit).take(3); err.value = "" },
                    label = L.get("simMaxPos", lang), keyboard = KeyboardType.Number)
                if (err.value.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(err.value, color = cs.error, fontSize = 12.sp)
                }
                Spacer(Modifier.height(10.dp))
                StockLibsPrimaryButton(
                    text = L.get("simCreate", lang),
                    enabled = !busy.value,
                    loading = busy.value,
                    onClick = {
                        val cap = capital.value.toDoubleOrNull() ?: 0.0
                        val mp = maxPos.value.toIntOrNull() ?: 0
                        if (name.value.isBlank() || cap <= 0 || mp <= 0) err.value = L.get("simNewBad", lang)
                        else scope.launch { createSim(nav, busy, name.value.trim(), cap, mp, showNew, tick, lang) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        when {
            // The order of these checks matters. Loading wins over failed, and failed wins over
            // empty, so a stale list never shows during a reload.
            loading.value -> Box(Modifier.weight(1f)) { LoadingBox(L.get("loading", lang)) }
            failed.value -> Box(Modifier.weight(1f)) { StateBox(L.get("loadFail", lang), L.get("retry", lang)) { tick.value++ } }
            rows.value.isEmpty() -> Box(Modifier.weight(1f)) { StateBox(L.get("simEmpty", lang)) }
            else -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                CardBox {
                    rows.value.forEachIndexed { idx, o ->
                        if (idx > 0) ThinDivider()
                        // For example, capital 100000 and equity 112000 give (112000 - 100000) /
                        // 100000 * 100 = 12. A missing value or a capital of 0 gives null.
                        val cap = numOf(o, "capital")
                        val eq = numOf(o, "equity")
                        // Return of the whole portfolio against its starting capital, in percent.
                        val ret = if (cap != null && eq != null && cap > 0) (eq - cap) / cap * 100 else null
                        QuoteRow(o.optString("name"), L.get("simCash", lang) + " " + fmtBig(numOf(o, "cash"), lang),
                            fmtBig(eq, lang), ret, lang) { nav.push(Page.SimDetail(o.optString("id"), o.optString("name"))) }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
