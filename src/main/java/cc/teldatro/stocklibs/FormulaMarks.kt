package cc.teldatro.stocklibs

/** Formula-derived chart marks for a symbol (upper-cased market). */
suspend fun formulaMarks(market: String, symbol: String, lang: String): Api.Res =
    Api.get("/api/formula-marks?market=${market.uppercase()}&symbol=$symbol&hold=5&lang=$lang")
