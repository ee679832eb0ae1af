/*
 * Fetches the formula's stat matrix and hands its JSON and the "batches" key to items.
 */
package cc.teldatro.stocklibs

suspend fun formulaScreenStatMatrix(f: FormulaBrief) =
    items(Api.get("/api/app/formula/stat-matrix?code=${f.code}").json, "batches")
