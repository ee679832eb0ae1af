package cc.teldatro.stocklibs

/**
 * Either field can be null on its own, independent of the other.
 */
internal data class MxCell(val ret: Double?, val exit: Double?)  // 收益率 / 出局位置，缺失时为 null
