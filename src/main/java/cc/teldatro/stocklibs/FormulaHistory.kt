package cc.teldatro.stocklibs

import org.json.JSONObject

/** 拉取历史命中（最近 400 根）。 */
suspend fun fetchHistoryHits(code: String): JSONObject? =
  Api.get("/api/app/formula/history-hits?code=$code&limit=400").json
