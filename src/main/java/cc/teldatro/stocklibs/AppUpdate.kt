/*
 * Holds at most one pending update notice in Compose state. ask replaces it, and Host shows the
 * dialog until it is dismissed.
 */
package cc.teldatro.stocklibs

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 全域更新問詢：登記待顯示的新版資訊，由 [Host] 彈出對話框。
 */
object AppUpdate {
    /**
     * This is snapshot state, so Host recomposes when ask sets it. A second ask before dismissal
     * overwrites the first notice.
     */
    private var pending by mutableStateOf<Updater.Info?>(null)

    /** 登記有新版的資訊（ctx、nav、lang 目前不用）。 */
    fun ask(ctx: Context, nav: Nav, lang: String, info: Updater.Info) {
        pending = info
    }

    /** 顯示待處理的更新對話框；關閉時清除登記。 */
    @Composable
    fun Host(lang: String) {
        UpdateDialog(u = pending, lang = lang, onDismiss = { pending = null })
    }
}
