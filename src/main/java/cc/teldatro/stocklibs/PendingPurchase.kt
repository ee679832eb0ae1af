package cc.teldatro.stocklibs

/**
 * Amount here is a Double, unlike PayOrder.
 */
internal data class PendingPurchase(val tier: String, val cycle: String, val amount: Double, val planName: String)
