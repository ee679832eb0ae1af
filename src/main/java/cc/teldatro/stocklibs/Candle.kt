package cc.teldatro.stocklibs

// K 線：d 日期 / o 開 / h 高 / l 低 / c 收 / v 量
data class Candle(
    val d: String, val o: Double, val h: Double, val l: Double, val c: Double, val v: Double,
)
