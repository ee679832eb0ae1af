/*
 * Fetches the recharge packages and, unlike the other requests, passes no language.
 */
package cc.teldatro.stocklibs

internal suspend fun rechargePackagesRequest(): Api.Res = Api.get("/api/app/points/packages")
