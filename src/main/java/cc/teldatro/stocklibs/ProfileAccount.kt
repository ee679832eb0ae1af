package cc.teldatro.stocklibs

/** GET the account profile. */
internal suspend fun fetchAccount(lang: String): Api.Res =
    Api.get("/api/app/account?lang=${lang}")
