/*
 * Shows a form for creating a formula or editing a saved one, and sends the result to the server.
 * A non-empty code first loads the saved formula and fills the fields; an empty code goes straight
 * to a blank form. Every field lives in its own remembered state, and the loading, failed and
 * retry states pick between a spinner, a retry box and the form. Submitting runs submitFormula off
 * the main thread on the same field states. The server's message, or a localized fallback, is then
 * shown under the button and as a toast.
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

/** 新建 / 编辑公式：公式码 + 校验码 + 收费方式，提交后显示服务端答复。code "" = 新建。 */
@Composable
fun FormulaEditScreen(nav: Nav, lang: String, code: String) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val fcode = remember { mutableStateOf(code) }
    val verify = remember { mutableStateOf("") }
    val free = remember { mutableStateOf(true) }
    val points = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    // Loading starts true only when editing, so a new formula never flashes the spinner before the
    // effect returns early.
    val loading = remember { mutableStateOf(code.isNotEmpty()) }
    val failed = remember { mutableStateOf(false) }
    // Retry is a counter used as a key of the load effect, so bumping it restarts the load.
    val retry = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    // Editing: the saved formula fills the form.
    LaunchedEffect(code, retry.value) {
        // A new formula has nothing to load, and loading is already false for it.
        if (code.isEmpty()) return@LaunchedEffect
        loading.value = true; failed.value = false
        val r = withContext(Dispatchers.IO) { Api.get("/api/app/formula/edit?code=$code") }
        // Only an HTTP success whose body has "ok": true and carries a "formula" object counts;
        // any other answer sets failed.
        val o = r.json?.takeIf { r.ok && it.optBoolean("ok") }?.optJSONObject("formula")
        if (o == null) failed.value = true else {
            // Falls back to the route's code when the server sends an empty code.
            fcode.value = o.optString("code").ifEmpty { code }
            verify.value = o.optString("verify_code")
            title.value = o.optString("name")
            status.value = o.optString("status")
            // Any charge_mode other than "points", including an empty one, leaves the form on
            // free.
            free.value = o.optString("charge_mode") != "points"
            // A license_points value of 0 or less leaves the field empty instead of showing "0";
            // for example, 50 becomes "50".
            points.value = o.optInt("license_points").takeIf { it > 0 }?.toString() ?: ""
        }
        // Cleared on both success and failure, so the switch below shows either the form or the
        // retry box.
        loading.value = false
    }
    when {
        loading.value -> Box(Modifier.fillMaxSize()) { LoadingBox(L.get("loading", lang)) }
        // Retry bumps the counter, which relaunches the load effect with the same code.
        failed.value -> Box(Modifier.fillMaxSize()) { StateBox(L.get("loadFail", lang), L.get("retry", lang)) { retry.value++ } }
        else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            if (title.value.isNotEmpty() || status.value.isNotEmpty()) {
                // Joins only the non-empty parts, so a name "A" with an empty status shows just
                // "A".
                Text(listOf(title.value, status.value).filter { it.isNotEmpty() }.joinToString(" · "),
                    color = cs.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            }
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // Each edit clears the last submit message so it never describes input that has
                // since changed.
                StockLibsInput(value = fcode.value, onValueChange = { fcode.value = it; msg.value = "" }, label = L.get("feCode", lang))
                Spacer(Modifier.height(8.dp))
                StockLibsInput(value = verify.value, onValueChange = { verify.value = it; msg.value = "" }, label = L.get("feVerify", lang))
            }
            // The charge card gets the same free and points state objects that submitFormula reads
            // at submit time.
            CardBox(Modifier.padding(top = 12.dp), formulaEditCardContent(lang, cs, free, points))
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                StockLibsPrimaryButton(
                    text = L.get("feSubmit", lang),
                    enabled = !busy.value && fcode.value.isNotBlank(),
                    loading = busy.value,
                    onClick = {
                        scope.launch {
                            // Busy both disables the button and shows its spinner until the answer
                            // arrives.
                            busy.value = true
                            val r = withContext(Dispatchers.IO) { submitFormula(fcode, verify, free, points) }
                            busy.value = false
                            // The server's answer is shown below the button and toasted.
                            msg.value = (r.json?.optString("message") ?: "").ifEmpty {
                                L.get(if (r.ok && r.json?.optBoolean("ok") == true) "done" else "loadFail", lang)
                            }
                            nav.toast(msg.value)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                if (msg.value.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text(msg.value, color = cs.onSurfaceVariant, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
