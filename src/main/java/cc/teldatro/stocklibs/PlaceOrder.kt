/*
 * Posts a simulated order for portfolio id and returns the API result.
 */
package cc.teldatro.stocklibs

suspend fun placeOrder(id: String, side: String, mk: String, sym: String, qty: Int, price: Double): Api.Res {
    // A non-positive price is not sent as a number.
    return Api.post("/api/app/sim/order", Api.body("portfolio_id" to id, "side" to side, "market" to mk, "symbol" to sym, "qty" to qty, "price" to (if (price > 0) price else "")))
}
