/*
 * Fetches the app configuration for the language currently held in lang.
 */
package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState

suspend fun configFetch(lang: MutableState<String>): Api.Res =
    Api.get("/api/app/config?lang=" + lang.value)
