/*
 * Draws a padded, full-width column with a small notice above one button. The button's label and
 * where it navigates both depend on whether Api reports a logged-in user.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FormulaPreviewCard(cs: ColorScheme, previewNotice: String, nav: Nav, lang: String) {
    Column(Modifier.fillMaxWidth().padding(15.dp)) {
        Text(previewNotice, color = cs.onSurfaceVariant, fontSize = 12.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(12.dp))
        // Member is always pushed. Login is pushed after it only when Api.loggedIn is false.
        Button(onClick = {
            nav.push(Page.Member); if (!Api.loggedIn) nav.push(Page.Login)
        }, modifier = Modifier.fillMaxWidth()) {
            // The label key is "memberUpgrade" when logged in and "signIn" otherwise, looked up
            // for lang.
            Text(L.get(if (Api.loggedIn) "memberUpgrade" else "signIn", lang), fontSize = 13.sp)
        }
    }
}
