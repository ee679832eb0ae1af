package cc.teldatro.stocklibs

import org.json.JSONObject

// 自选入榜提示首载（?limit=10）
suspend fun WatchFeedFetch(lang: String): List<JSONObject> =
    items(Api.get("/api/app/watchlist/feed?limit=10&lang=$lang").json)
