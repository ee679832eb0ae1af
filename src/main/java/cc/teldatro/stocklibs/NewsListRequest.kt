/*
 * Requests at most 30 quote news items in the given language.
 */
package cc.teldatro.stocklibs

internal suspend fun newsListRequest(lang: String): Api.Res = Api.get("/api/quotes/news?limit=30&lang=$lang")
