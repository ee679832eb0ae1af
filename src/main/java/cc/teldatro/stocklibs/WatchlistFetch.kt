package cc.teldatro.stocklibs

// 自选块首载
suspend fun WatchlistFetch(lang: String): Api.Res = Api.get("/api/app/watchlist?lang=$lang")
