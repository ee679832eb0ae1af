/*
 * Requests the app's orders list, limited to 50 entries, in lang.
 */
package cc.teldatro.stocklibs

internal suspend fun ordersRequest(lang: String): Api.Res = Api.get("/api/app/orders?limit=50&lang=$lang")
