package cc.teldatro.stocklibs

// 圖表點：t 時間 / c 收 / v 量
data class ChartPoint(val t: String, val c: Double, val v: Double)
