package cc.teldatro.stocklibs

/**
 * Sends the data URL as avatar_data. Callers check both res.ok and the json ok flag.
 */
suspend fun postAvatar(dataUrl: String): Api.Res {
  return Api.post("/api/app/avatar", Api.body("avatar_data" to dataUrl))
}
