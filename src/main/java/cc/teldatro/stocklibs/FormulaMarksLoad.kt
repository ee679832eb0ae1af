package cc.teldatro.stocklibs

// 公式-K 线标注数据加载（持有期 5）。
suspend fun loadFormulaMarks(mkt: String, sym: String, lang: String): Api.Res =
    Api.get("/api/formula-marks?market=$mkt&symbol=$sym&hold=5&lang=$lang")
