/*
 * Requests up to 400 history hits for the formula's code and returns nullable JSON.
 */
package cc.teldatro.stocklibs

import org.json.JSONObject

suspend fun formulaScreenHistoryHits(f: FormulaBrief): JSONObject? =
    Api.get("/api/app/formula/history-hits?code=${f.code}&limit=400").json
