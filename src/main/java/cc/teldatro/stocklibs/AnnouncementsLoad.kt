package cc.teldatro.stocklibs

import org.json.JSONObject

// 公告列表加载。
suspend fun loadAnnouncements(code: String, lang: String): List<JSONObject> =
    items(Api.get("/api/quotes/announcements?code=$code&limit=12&lang=$lang").json)
