package cc.teldatro.stocklibs

// 自选列表加载。
suspend fun loadWatchlist(): Api.Res = Api.get("/api/app/watchlist")
