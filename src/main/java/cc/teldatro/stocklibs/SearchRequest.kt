/*
 * Searches quotes, URL-encoding the query text as UTF-8 before sending it.
 */
package cc.teldatro.stocklibs

internal suspend fun searchRequest(text: String, lang: String): Api.Res =
    Api.get("/api/quotes/search?q=${java.net.URLEncoder.encode(text, "UTF-8")}&lang=$lang")
