package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState

// 行情大盘首载
suspend fun MarketFetch(lang: String, scope: MutableState<String>): Api.Res =
    Api.get("/api/app/market?scope=" + scope.value + "&limit=60&lang=" + lang)
