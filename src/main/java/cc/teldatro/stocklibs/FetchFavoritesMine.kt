package cc.teldatro.stocklibs

/** 收藏（个人） */
suspend fun fetchFavoritesMine(lang: String): Api.Res = Api.get("/api/app/mine?lang=$lang")
