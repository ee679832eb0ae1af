package cc.teldatro.stocklibs

// Loads the simulated trading data for the given language; the caller picks the dispatcher.
internal suspend fun fetchSim(lang: String): Api.Res =
    Api.get("/api/app/sim?lang=$lang")
