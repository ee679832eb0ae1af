package cc.teldatro.stocklibs

/** One stock row with its cells keyed by column index. */
internal data class MxRow(
    val market: String,
    val symbol: String,
    val name: String,
    val entry: Double,
    val cells: Map<Int, MxCell?>,
)
