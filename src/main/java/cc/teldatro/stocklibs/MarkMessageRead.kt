/*
 * Marks one message read; it shares the read-all endpoint but sends id instead of all.
 */
package cc.teldatro.stocklibs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 标记单条消息已读。 */
suspend fun markMessageRead(id: Int): Api.Res = withContext(Dispatchers.IO) {
    Api.post("/api/app/messages/read", Api.body("id" to id))
}
