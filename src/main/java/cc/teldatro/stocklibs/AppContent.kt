/*
 * Wraps the app's main content in a Material theme built from the given color scheme and in a
 * full-screen surface painted with that scheme's background. It also sets a layout direction
 * chosen from the current language, then hands every state holder on to StockLibsAppContent.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

@Composable
fun AppContent(scheme: ColorScheme, lang: MutableState<String>, nav: Nav, fsChart: MutableState<FsChart?>, fsHist: MutableState<FsHist?>, stack: MutableState<List<Page>>, conf: MutableState<AppConf>, tab: MutableState<Int>, session: MutableState<Int>, skin: MutableState<Skin>, toast: MutableState<String?>, updateInfo: MutableState<Updater.Info?>) {
    MaterialTheme(colorScheme = scheme) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Arabic is laid out right-to-left
            CompositionLocalProvider(LocalLayoutDirection provides (if (lang.value == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr)) {
                StockLibsAppContent(nav, fsChart, fsHist, lang, stack, conf, tab, session, skin, toast, updateInfo)
            }
        }
    }
}
