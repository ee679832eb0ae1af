package cc.teldatro.stocklibs

import org.json.JSONObject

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

/**
 * One entry of the stat-matrix "batches" list: run_id, label, version, start, end, entry_date,
 * capital, holds [days], dropped [column], totals {"column": ret}, rows [{market, symbol, name, entry,
 * cells {"column": {ret, exit} | null}}]; a column is an index into holds. Keys that are not whole
 * numbers are skipped.
 */
internal fun mxBatchOf(o: JSONObject): MxBatch {
    fun ints(k: String) = o.optJSONArray(k)?.let { a -> (0 until a.length()).mapNotNull { a.opt(it)?.toString()?.toIntOrNull() } }.orEmpty()
    val totals = o.optJSONObject("totals")
    return MxBatch(
        runId = o.optInt("run_id"),
        label = o.optString("label"),
        version = o.optInt("version"),
        start = o.optString("start"),
        end = o.optString("end"),
        entryDate = o.optString("entry_date"),
        capital = o.optDouble("capital", 0.0),
        holds = ints("holds"),
        dropped = ints("dropped"),
        totals = totals?.keys()?.asSequence()?.mapNotNull { k -> k.toIntOrNull()?.let { d -> numOf(totals, k)?.let { d to it } } }?.toMap().orEmpty(),
        rows = items(o, "rows").map { r ->
            val cells = r.optJSONObject("cells")
            MxRow(
                market = r.optString("market"),
                symbol = r.optString("symbol"),
                name = r.optString("name"),
                entry = r.optDouble("entry", 0.0),
                cells = cells?.keys()?.asSequence()?.mapNotNull { k ->
                    k.toIntOrNull()?.let { d -> d to cells.optJSONObject(k)?.let { c -> MxCell(numOf(c, "ret"), numOf(c, "exit")) } }
                }?.toMap().orEmpty(),
            )
        },
    )
}
