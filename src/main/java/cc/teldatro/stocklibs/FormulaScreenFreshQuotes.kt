package cc.teldatro.stocklibs

import org.json.JSONObject

// Fetches quotes one by one; hits whose quote is missing or not ok are left out.
suspend fun formulaScreenFreshQuotes(hits: List<JSONObject>): Map<String, JSONObject> =
    hits.mapNotNull { h ->
        val q = "${h.optString("market")}${h.optString("symbol")}".lowercase()
        // One request per hit, in sequence, so time grows with the hit count.
        val j = Api.get("/api/quotes/quote?code=$q").json
        // Keys are uppercased; duplicate hits share a key and the last wins.
        if (j != null && j.optBoolean("ok")) q.uppercase() to j else null
    }.toMap()
