/*
 * Fetches the home payload from /api/app/home, passing lang and rows as query parameters.
 */
package cc.teldatro.stocklibs

internal suspend fun homeRequest(lang: String, rows: Int): Api.Res = Api.get("/api/app/home?lang=$lang&rows=$rows")
