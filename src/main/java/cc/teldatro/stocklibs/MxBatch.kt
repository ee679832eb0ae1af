package cc.teldatro.stocklibs

/** 一批同期回测的全部结果 */
internal data class MxBatch(
    val runId: Int,
    val label: String,
    val version: Int,
    val start: String,
    val end: String,
    val entryDate: String,
    val capital: Double,
    val holds: List<Int>,
    val dropped: List<Int>,
    val totals: Map<Int, Double>,
    val rows: List<MxRow>,
)
