package cc.teldatro.stocklibs

/**
 * Only visible in this file; amount here is a Double, unlike PayOrder.
 */
private data class PendingPurchase(val tier: String, val cycle: String, val amount: Double, val planName: String)
