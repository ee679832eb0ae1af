package cc.teldatro.stocklibs

/** 策略订阅（个人页） */
suspend fun fetchSubscriptionsMine(lang: String): Api.Res =
    Api.get("/api/app/mine?lang=$lang")
