package cc.teldatro.stocklibs

/**
 * Requests the same URL as newsListRequest, capped at 30 items.
 */
internal suspend fun newsRequest(lang: String): Api.Res = Api.get("/api/quotes/news?limit=30&lang=$lang")
