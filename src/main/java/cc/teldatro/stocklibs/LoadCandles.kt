package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState

/** Bars at the active period (up to 120), mapped to Candles. */
suspend fun loadCandles(code: String, period: MutableState<String>): List<Candle> =
    parseCandles(
        Api.get("/api/quotes/bars?code=$code&period=${period.value}&limit=120")
            .json?.optJSONArray("bars")
    )
