/*
 * Marks one message read, then, once that post returns, reloads the rows and unread count.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** 标已读后重拉列表与未读数。 */
suspend fun markMessageReadAndReload(
    id: Int,
    lang: String,
    rows: MutableState<List<JSONObject>>,
    unread: MutableState<Int>,
) {
    markMessageRead(id)
    loadMessages(lang, rows, unread)
}
