package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState

// K 线数据加载。读期别 → 拉 bars → 解析成 List<Candle>。
suspend fun loadCandles(code: String, periodState: MutableState<String>): List<Candle> {
    val r = Api.get("/api/quotes/bars?code=$code&period=${periodState.value}&limit=120")
    return parseCandles(r.json?.optJSONArray("bars"))
}
