/*
 * Marks every message read with one IO-dispatched post carrying all=1.
 */
package cc.teldatro.stocklibs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun markAllMessagesRead(): Api.Res = withContext(Dispatchers.IO) {
    Api.post("/api/app/messages/read", Api.body("all" to 1))
}
