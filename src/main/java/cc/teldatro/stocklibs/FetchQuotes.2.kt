package cc.teldatro.stocklibs

/** Fetches the quote snapshot and the minute data for [code], one after the other. */
suspend fun fetchQuotes(code: String): Pair<Api.Res, Api.Res> =
    Api.get("/api/quotes/quote?code=$code") to Api.get("/api/quotes/minute?code=$code")
