/*
 * Marks all messages read, then refreshes the rows and unread count once that post completes.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun reloadMessagesAfterReadAll(
    lang: String,
    rows: MutableState<List<JSONObject>>,
    unread: MutableState<Int>,
) {
    markAllMessagesRead()
    loadMessages(lang, rows, unread)
}
