/*
 * Requests the app's points list, limited to 50 entries, in lang.
 */
package cc.teldatro.stocklibs

internal suspend fun pointsRequest(lang: String): Api.Res = Api.get("/api/app/points?limit=50&lang=$lang")
