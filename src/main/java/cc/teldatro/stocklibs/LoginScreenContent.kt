/*
 * Renders a login or sign-up form inside the caller's column, driven entirely by MutableState
 * holders that the caller owns, so every edit made here is seen by the caller and by the helper
 * calls. The source tabs hand the account-related states to switchSrc. The send-code button hands
 * them to sendCode, and the main button passes almost every state to submit. Which sections appear
 * depends on needCode, needPwd and whether tab is "up". busy and cooldown only gate the buttons
 * and change their labels.
 */
package cc.teldatro.stocklibs

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Although this extends ColumnScope, it wraps everything in its own padded Column. isPhone picks
 * the account label and keyboard type. scene reaches only sendCode, while byPwd and nav reach only
 * submit. title is the main button's text.
 */
@Composable
internal fun ColumnScope.LoginScreenContent(
    isPhone: Boolean, phonePrefix: (@Composable () -> Unit)?, needCode: Boolean, needPwd: Boolean,
    cs: ColorScheme, lang: String, scope: CoroutineScope, nav: Nav,
    src: MutableState<String>,
    acct: MutableState<String>,
    code: MutableState<String>,
    err: MutableState<String>,
    okMsg: MutableState<String>,
    cooldown: MutableState<Int>,
    scene: String,
    busy: MutableState<Boolean>,
    password: MutableState<String>,
    showPwd: MutableState<Boolean>,
    tab: MutableState<String>,
    nickname: MutableState<String>,
    agree: MutableState<Boolean>,
    ctx: Context,
    byPwd: MutableState<Boolean>,
    title: String,
) {
    // 布局：来源 tabs → 输入框 → 验证码 → 密码 → 注册所需字段 → 主按钮。
    Column(Modifier.padding(16.dp)) {
        // ── 来源 tabs ────────────────────────────────────────
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Builds one pill per key. The key is compared with src and passed to switchSrc along
            // with acct, code, err, okMsg and cooldown, so any resetting of those fields on a
            // source change happens there. For example, with src "email" only the email pill gets
            // the primary colour and the 12% tinted background.
            listOf("phone" to L.get("phone", lang), "email" to L.get("email", lang)).forEach { (k,label) ->
                val sel = src.value == k
                // The 999.dp radius makes a full pill at any height. Clipping comes before the
                // background so the fill follows the shape, and padding comes after clickable so
                // the padded area is also tappable.
                Text(
                    label,
                    color = if (sel) cs.primary else cs.onSurfaceVariant,
                    fontSize = 12.5.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (sel) cs.primary.copy(alpha = 0.12f) else cs.surfaceVariant.copy(alpha = 0.35f))
                        .border(1.dp, if (sel) cs.primary.copy(alpha = 0.5f) else cs.outlineVariant, RoundedCornerShape(999.dp))
                        .clickable { switchSrc(k, src, acct, code, err, okMsg, cooldown) }
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                )
            }
        }
        // The account field below drops every whitespace character on each edit, so "138 0000
        // 0000" becomes "13800000000". It also clears err, so a stale error disappears once the
        // user types.
        Spacer(Modifier.height(14.dp))

        // 账号输入（联动 src）
        OutlinedTextField(
            value = acct.value,
            onValueChange = { v ->
                val cleaned = v.filterNot { it.isWhitespace() }
                acct.value = cleaned
                err.value = ""
            },
            label = { Text(if (isPhone) L.get("phone", lang) else L.get("email", lang)) },
            leadingIcon = phonePrefix,
            keyboardOptions = KeyboardOptions(keyboardType = if (isPhone) KeyboardType.Phone else KeyboardType.Email),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // 验证码行
        if (needCode) {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Non-digits are dropped and the value is capped at six digits. For example,
                // pasting "12a34567" stores "123456".
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { v -> val d = v.filter { it.isDigit() }; code.value = d.take(6); err.value = "" },
                    label = { Text(L.get("code", lang)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // The button is enabled only when not busy and cooldown is exactly 0. While
                // cooldown is positive it shows the remaining seconds, such as "42s", instead of
                // the send label.
                OutlinedButton(
                    onClick = { sendCode(isPhone, lang, scope, acct, err, scene, busy, okMsg, cooldown) },
                    enabled = !busy.value && cooldown.value == 0,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) { Text(if (cooldown.value > 0) "${cooldown.value}s" else L.get("sendCode", lang)) }
            }
        }

        // 密码可见切换
        if (needPwd) {
            Spacer(Modifier.height(12.dp))
            // The label switches to the new-password text on the "up" tab. Unlike the account
            // field, input is stored untrimmed. The trailing text flips showPwd, and the
            // transformation only masks what is displayed, never the stored value.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it; err.value = "" },
                label = { Text(L.get(if (tab.value == "up") "newPassword" else "password", lang)) },
                trailingIcon = {
                    Text(
                        L.get(if (showPwd.value) "hide" else "show", lang),
                        color = cs.primary, fontSize = 12.sp,
                        modifier = Modifier.clickable { showPwd.value = !showPwd.value }.padding(horizontal = 12.dp),
                    )
                },
                visualTransformation = if (showPwd.value) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // 注册额外字段
        if (tab.value == "up") {
            // The nickname and consent rows exist only on the "up" tab.
            Spacer(Modifier.height(12.dp))
            // Unlike the other inputs, editing the nickname leaves err untouched.
            OutlinedTextField(
                value = nickname.value,
                onValueChange = { nickname.value = it },
                label = { Text(L.get("nickname", lang)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Top) {
                // The agree value is only stored here; it is forwarded to submit with the other
                // states.
                Checkbox(checked = agree.value, onCheckedChange = { agree.value = it })
                Column(Modifier.weight(1f).padding(top = 10.dp, bottom = 6.dp)) {
                    Text(L.get("agreePrefix", lang), color = cs.onSurfaceVariant, fontSize = 12.sp, lineHeight = 16.sp)
                    Spacer(Modifier.height(2.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The page path is built from lang. NEW_TASK lets a non-Activity context
                        // start the viewer. runCatching swallows failures such as no app handling
                        // the intent, so the tap simply does nothing.
                        Text(L.get("terms", lang),
                            color = cs.primary, fontSize = 12.sp, lineHeight = 16.sp,
                            modifier = Modifier.clickable { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/$lang/terms")).apply{ addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)}) } })
                        Text("  ·  ", color = cs.onSurfaceVariant, fontSize = 12.sp)
                        // This follows the same pattern as the terms link, but for the privacy
                        // page.
                        Text(L.get("privacy", lang),
                            color = cs.primary, fontSize = 12.sp, lineHeight = 16.sp,
                            modifier = Modifier.clickable { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/$lang/privacy")).apply{ addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)}) } })
                    }
                }
            }
        }

        // 错误/成功反馈
        if (err.value.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(err.value, color = cs.error, fontSize = 13.sp) }
        // err and okMsg are checked independently, so both messages can show at once.
        if (okMsg.value.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(okMsg.value, color = cs.primary, fontSize = 13.sp) }

        // 主按钮
        Spacer(Modifier.height(14.dp))
        // The button is disabled while busy, so a second tap cannot start another submit until
        // busy is cleared.
        Button(
            onClick = {
                submit(isPhone, lang, needPwd, needCode, scope, acct, err, password, code, tab, agree, busy, okMsg, nickname, byPwd, nav)
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) {
            // The 18dp spinner replaces the title while busy and fits inside the 48dp button
            // height.
            if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(title)
        }
    }
}
