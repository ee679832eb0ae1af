package cc.teldatro.stocklibs

/** Fetch the current snapshot + intraday minutes for one code (quote, minute). */
suspend fun fetchQuotes(code: String): Pair<Api.Res, Api.Res> =
    Api.get("/api/quotes/quote?code=$code") to Api.get("/api/quotes/minute?code=$code")
