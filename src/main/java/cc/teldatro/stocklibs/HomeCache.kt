package cc.teldatro.stocklibs

import org.json.JSONObject

/**
 * Stores the home payload j in the Api cache under cacheKey.
 */
private suspend fun cacheHome(cacheKey: String, j: JSONObject) { Api.cachePut(cacheKey, j) }
