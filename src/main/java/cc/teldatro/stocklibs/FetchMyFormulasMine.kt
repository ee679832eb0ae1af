package cc.teldatro.stocklibs

/** 我的公式（个人） */
suspend fun fetchMyFormulasMine(lang: String): Api.Res = Api.get("/api/app/mine?lang=$lang")
