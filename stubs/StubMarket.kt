// Test replacement server for the app's backend (a stand-in), never a product file.
// Market data: a deterministic seeded random walk per security from stubs/data.json.
package cc.teldatro.stocklibs.stub

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.IsoFields
import java.util.Random
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

internal fun r2(x: Double) = Math.round(x * 100.0) / 100.0
internal fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in kv) put(k, v ?: JSONObject.NULL) }
internal fun arr(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }
internal fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
internal fun JSONArray?.strs(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }

/** Text of a {lang: text} object: the language, else en, else cn, else any. */
internal fun pick(o: JSONObject?, lang: String, plain: String = ""): String {
    if (o == null) return plain
    for (k in listOf(lang, "en", "cn")) o.optString(k).takeIf { it.isNotEmpty() }?.let { return it }
    return o.keys().asSequence().map { o.optString(it) }.firstOrNull { it.isNotEmpty() } ?: plain
}

internal class Bar(val d: String, val o: Double, val h: Double, val l: Double, val c: Double, val v: Double) {
    fun json() = obj("d" to d, "o" to o, "h" to h, "l" to l, "c" to c, "v" to v)
}

internal class Pt(val t: String, var p: Double, var v: Double)

internal class Sec(val market: String, val symbol: String, val name: String, val nameJson: JSONObject?, val isIndex: Boolean, val margin: Int) {
    val code = (market + symbol).lowercase()
    val board = when {
        isIndex -> "index"
        market == "BJ" -> "bse"
        symbol.startsWith("300") || symbol.startsWith("301") -> "gem"
        market == "SH" -> "sh"
        else -> "sz"
    }
    val limit = when { isIndex -> 0.10; board == "bse" -> 0.30; board == "gem" || symbol.startsWith("688") -> 0.20; else -> 0.10 }
    val days = ArrayList<Bar>()   // closed days before the trade date
    val mins = ArrayList<Pt>()    // the trade date's minutes, 09:30..11:30
    var prevClose = 0.0
    val last get() = mins.last().p
    val pct get() = r2((last / prevClose - 1) * 100)
    val volume get() = mins.sumOf { it.v }
    val amount get() = Math.round(mins.sumOf { it.p * it.v }).toDouble()
    fun name(lang: String) = pick(nameJson, lang, name)
}

internal class StubMarket(val data: JSONObject) {
    val tradeDate: LocalDate = LocalDate.parse(data.optString("trade_date", "2025-06-13"))
    val secs = LinkedHashMap<String, Sec>()
    val stocks get() = secs.values.filter { !it.isIndex }
    val indices get() = secs.values.filter { it.isIndex }
    val dates: List<String>
    val asof get() = "$tradeDate 11:30:00"

    init {
        val n = data.optInt("history_days", 300)
        val ds = ArrayList<String>()
        var d = tradeDate.minusDays(1)
        while (ds.size < n) {
            if (d.dayOfWeek != DayOfWeek.SATURDAY && d.dayOfWeek != DayOfWeek.SUNDAY) ds.add(d.toString())
            d = d.minusDays(1)
        }
        dates = ds.reversed() + tradeDate.toString()
        for (o in data.optJSONArray("indices").objs()) add(o, true)
        for (o in data.optJSONArray("stocks").objs()) add(o, false)
    }

    private fun add(o: JSONObject, isIndex: Boolean) {
        val s = Sec(o.getString("market").uppercase(), o.getString("symbol"), o.getString("name"), o.optJSONObject("name_json"), isIndex, o.optInt("margin"))
        val rnd = Random(data.optLong("seed", 1L) * 31 + s.code.hashCode())
        val sigma = if (isIndex) 0.009 else 0.022
        // Walk the closes forward, then scale so the last closed day ends at the data file's price.
        val closes = DoubleArray(dates.size - 1)
        var c = 1.0
        for (i in closes.indices) {
            c *= 1 + (rnd.nextGaussian() * sigma + 0.0002).coerceIn(-s.limit * 0.95, s.limit * 0.95); closes[i] = c
        }
        val k = o.getDouble("price") / closes.last()
        var prev = closes[0] * k
        val baseVol = if (isIndex) 3.0e8 else 2.0e7 / sqrt(o.getDouble("price"))
        for (i in closes.indices) {
            val cl = r2(closes[i] * k)
            val op = r2(prev * (1 + rnd.nextGaussian() * sigma / 3))
            val hi = r2(max(op, cl) * (1 + abs(rnd.nextGaussian()) * sigma / 2))
            val lo = r2(min(op, cl) * (1 - abs(rnd.nextGaussian()) * sigma / 2))
            s.days.add(Bar(dates[i], op, hi, lo, cl, Math.round(baseVol * (0.5 + rnd.nextDouble())).toDouble()))
            prev = cl
        }
        s.prevClose = s.days.last().c
        var p = s.prevClose * (1 + rnd.nextGaussian() * sigma / 2)
        val step = sigma * 1.6 / sqrt(121.0)
        for (m in 0..120) {
            val t = 9 * 60 + 30 + m
            p = (p * (1 + rnd.nextGaussian() * step)).coerceIn(s.prevClose * (1 - s.limit), s.prevClose * (1 + s.limit))
            s.mins.add(Pt("%02d:%02d".format(t / 60, t % 60), r2(p), Math.round(baseVol / 240 * (0.4 + rnd.nextDouble() * 1.2)).toDouble()))
        }
        secs[s.code] = s
    }

    /** Finds by code ("sh600000"), or by market + symbol, or by symbol alone (stocks first). */
    fun find(code: String?, symbol: String? = null): Sec? {
        val c = code.orEmpty().lowercase()
        secs[c]?.let { return it }
        if (!symbol.isNullOrEmpty()) secs[c + symbol]?.let { return it }
        val sym = symbol ?: c.filter { it.isDigit() }
        if (sym.isEmpty()) return null
        return stocks.firstOrNull { it.symbol == sym } ?: indices.firstOrNull { it.symbol == sym }
    }

    /** Moves the last price by pct percent (within the daily limit); returns the new last. */
    fun move(s: Sec, pct: Double): Double {
        val p = r2((s.last * (1 + pct / 100)).coerceIn(s.prevClose * (1 - s.limit), s.prevClose * (1 + s.limit)))
        s.mins.last().p = p
        s.mins.last().v += 1000.0
        return p
    }

    fun today(s: Sec) = Bar(tradeDate.toString(), s.mins.first().p, s.mins.maxOf { it.p }, s.mins.minOf { it.p }, s.last, s.volume)
    fun dayBars(s: Sec) = s.days + today(s)

    fun bars(s: Sec, period: String): List<Bar> {
        val day = dayBars(s)
        if (period != "week" && period != "month") return day
        val key: (Bar) -> String = { b ->
            val d = LocalDate.parse(b.d)
            if (period == "week") "${d.get(IsoFields.WEEK_BASED_YEAR)}-${d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)}" else b.d.take(7)
        }
        return day.groupBy(key).values.map { g -> Bar(g.last().d, g.first().o, g.maxOf { it.h }, g.minOf { it.l }, g.last().c, g.sumOf { it.v }) }
    }

    fun quote(s: Sec, lang: String): JSONObject {
        val o = row(s, lang)
        val day = today(s)
        o.put("open", day.o).put("high", day.h).put("low", day.l).put("prev_close", s.prevClose)
            .put("asof", asof).put("trade_state", "break").put("is_index", s.isIndex)
        if (s.isIndex) {
            o.put("depth_levels", 0)
        } else {
            o.put("depth_levels", 5)
            val rnd = Random(s.code.hashCode().toLong() + Math.round(s.last * 100))
            val lot = { Math.round(s.volume / 2000 * (0.2 + rnd.nextDouble())) * 100.0 }
            o.put("bids", arr((1..5).map { obj("level" to it, "price" to r2(s.last - 0.01 * it), "volume" to lot()) }))
            o.put("asks", arr((1..5).map { obj("level" to it, "price" to r2(s.last + 0.01 * it), "volume" to lot()) }))
        }
        return o
    }

    /** The list row every ranked list, member list and watchlist uses. */
    fun row(s: Sec, lang: String): JSONObject {
        val back = s.mins[max(0, s.mins.size - 6)].p
        return obj(
            "code" to s.code, "market" to s.market, "symbol" to s.symbol, "name" to s.name(lang), "board" to s.board,
            "close" to s.last, "last" to s.last, "pct" to s.pct, "change" to r2(s.last - s.prevClose),
            "volume" to s.volume, "amount" to s.amount, "speed" to r2((s.last / back - 1) * 100), "margin" to s.margin,
        )
    }

    fun minute(s: Sec) = obj("ok" to true, "code" to s.code, "preClose" to s.prevClose, "date" to tradeDate.toString(),
        "points" to arr(s.mins.map { obj("t" to it.t, "p" to it.p, "v" to it.v) }))

    fun ranked(board: String, up: Boolean): List<Sec> {
        val l = stocks.filter { board.isEmpty() || board == "all" || it.board == board }
        return if (up) l.sortedByDescending { it.pct } else l.sortedBy { it.pct }
    }

    // Sectors: equal-weight members.
    fun sectors() = data.optJSONArray("sectors").objs()
    fun sector(code: String) = sectors().firstOrNull { it.optString("code").equals(code, true) }
    fun members(sec: JSONObject) = sec.optJSONArray("members").strs().mapNotNull { secs[it] }

    fun sectorJson(sec: JSONObject, lang: String): JSONObject {
        val m = members(sec)
        return obj("code" to sec.optString("code"), "name" to pick(sec.optJSONObject("name_json"), lang, sec.optString("code")),
            "group" to sec.optString("group", "industry"), "pct" to r2(m.map { it.pct }.average()), "amount" to m.sumOf { it.amount },
            "member_count" to m.size, "last_date" to tradeDate.toString(),
            "up" to m.count { it.pct > 0 }, "down" to m.count { it.pct < 0 })
    }

    fun sectorBars(sec: JSONObject, period: String): List<Bar> {
        val m = members(sec).map { dayBars(it) }
        val out = ArrayList<Bar>()
        var v = 1000.0
        for (j in dates.indices) {
            val prev = { b: List<Bar> -> if (j == 0) b[0].o else b[j - 1].c }
            val ratio = { f: (Bar) -> Double -> m.map { f(it[j]) / prev(it) }.average() }
            out.add(Bar(dates[j], r2(v * ratio { it.o }), r2(v * ratio { it.h }), r2(v * ratio { it.l }), r2(v * ratio { it.c }), m.sumOf { it[j].v }))
            v = out.last().c
        }
        if (period != "week" && period != "month") return out
        val key: (Bar) -> String = { b -> val d = LocalDate.parse(b.d); if (period == "week") "${d.get(IsoFields.WEEK_BASED_YEAR)}-${d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)}" else b.d.take(7) }
        return out.groupBy(key).values.map { g -> Bar(g.last().d, g.first().o, g.maxOf { it.h }, g.minOf { it.l }, g.last().c, g.sumOf { it.v }) }
    }

    // News and announcements.
    fun news(lang: String, limit: Int) = data.optJSONArray("news").objs().sortedByDescending { it.optString("time") }.take(limit).map {
        obj("id" to it.optString("id"), "title" to pick(it.optJSONObject("title_json"), lang), "source" to it.optString("source"),
            "time" to it.optString("time"), "summary" to pick(it.optJSONObject("content_json"), lang).take(60))
    }

    fun newsItem(id: String, lang: String) = data.optJSONArray("news").objs().firstOrNull { it.optString("id") == id }?.let {
        obj("id" to id, "title" to pick(it.optJSONObject("title_json"), lang), "source" to it.optString("source"),
            "time" to it.optString("time"), "content" to pick(it.optJSONObject("content_json"), lang))
    }

    fun anns(code: String) = data.optJSONArray("announcements").objs().filter { it.optString("code").equals(code, true) }
        .sortedByDescending { it.optString("date") }

    fun ann(id: String) = data.optJSONArray("announcements").objs().firstOrNull { it.optString("id").removePrefix("ann:") == id.removePrefix("ann:") }

    // Formulas: each data formula has a rule run over the day bars of every stock.
    fun formulas() = data.optJSONArray("formulas").objs()
    fun formula(code: String) = formulas().firstOrNull { it.optString("code").equals(code, true) }

    /** Signal day indices (into dates) per stock code. */
    fun signals(f: JSONObject): Map<String, List<Int>> {
        val parts = f.optString("rule").split(":")
        val all = stocks.associate { it.code to dayBars(it) }
        if (parts[0] == "top") {
            val n = parts.getOrNull(1)?.toIntOrNull() ?: 3
            val out = HashMap<String, MutableList<Int>>()
            for (j in 1 until dates.size) {
                all.entries.sortedByDescending { it.value[j].c / it.value[j - 1].c }.take(n)
                    .forEach { out.getOrPut(it.key) { mutableListOf() }.add(j) }
            }
            return out
        }
        return all.mapValues { (_, b) ->
            val c = b.map { it.c }
            fun ma(n: Int, i: Int) = if (i + 1 < n) Double.NaN else (i - n + 1..i).sumOf { c[it] } / n
            (1 until b.size).filter { i ->
                when (parts[0]) {
                    "ma_cross" -> {
                        val fa = parts[1].toInt(); val sl = parts[2].toInt()
                        ma(fa, i) > ma(sl, i) && ma(fa, i - 1) <= ma(sl, i - 1)
                    }
                    "breakout" -> { val n = parts[1].toInt(); i >= n && c[i] > (i - n until i).maxOf { b[it].h } }
                    "drop" -> (c[i] / c[i - 1] - 1) * 100 <= -parts[1].toDouble()
                    else -> false
                }
            }
        }.filterValues { it.isNotEmpty() }
    }

    /** Return in percent from the entry day's open (day after the signal) to the close hold days later. */
    fun ret(code: String, i: Int, hold: Int): Double? {
        val b = dayBars(secs[code] ?: return null)
        val e = i + 1 + hold
        if (i + 1 >= b.size || e >= b.size) return null
        return r2((b[e].c / b[i + 1].o - 1) * 100)
    }

    /** All hits, newest first: (stock code, day index). */
    fun hitList(f: JSONObject) = signals(f).flatMap { (c, l) -> l.map { c to it } }.sortedWith(compareBy({ -it.second }, { it.first }))

    fun latestHits(f: JSONObject): List<Pair<String, Int>> {
        val h = hitList(f)
        val top = h.firstOrNull()?.second ?: return emptyList()
        return h.filter { it.second == top }
    }

    fun forwardRet(f: JSONObject): Double? = hitList(f).mapNotNull { ret(it.first, it.second, 5) }.takeIf { it.isNotEmpty() }?.let { r2(it.average()) }

    fun marks(s: Sec, hold: Int, lang: String): JSONArray {
        val byKey = LinkedHashMap<String, JSONArray>()
        val from = dates.size - 250
        for (f in formulas()) {
            val name = pick(f.optJSONObject("name_json"), lang, f.optString("code"))
            for (i in signals(f)[s.code].orEmpty()) {
                if (i + 1 >= dates.size || i + 1 < from) continue
                val exit = dates.getOrNull(i + 1 + hold)
                val info = obj("code" to f.optString("code"), "name" to name, "signal_date" to dates[i], "entry_date" to dates[i + 1],
                    "exit_date" to exit.orEmpty(), "hold" to hold, "ret" to ret(s.code, i, hold))
                byKey.getOrPut(dates[i + 1] + "|B") { JSONArray() }.put(info)
                if (exit != null) byKey.getOrPut("$exit|S") { JSONArray() }.put(info)
            }
        }
        return arr(byKey.entries.sortedBy { it.key }.map { (k, fs) -> obj("date" to k.substringBefore('|'), "type" to k.substringAfter('|'), "formulas" to fs) })
    }

    fun statMatrix(f: JSONObject, lang: String): JSONArray {
        val holds = listOf(1, 3, 5, 10)
        val byDay = hitList(f).filter { it.second + 1 + holds.last() < dates.size }.groupBy { it.second }.entries.sortedByDescending { it.key }.take(3)
        return arr(byDay.map { (i, hits) ->
            val rows = hits.map { (c, _) ->
                val s = secs.getValue(c); val b = dayBars(s)
                val cells = JSONObject()
                holds.forEachIndexed { k, h ->
                    val e = i + 1 + h
                    cells.put(k.toString(), if (e < b.size) obj("ret" to ret(c, i, h), "exit" to b[e].c) else JSONObject.NULL)
                }
                obj("market" to s.market, "symbol" to s.symbol, "name" to s.name(lang), "entry" to b[i + 1].o, "cells" to cells)
            }
            val totals = JSONObject()
            val dropped = ArrayList<Int>()
            holds.forEachIndexed { k, h ->
                val rs = hits.mapNotNull { ret(it.first, i, h) }
                if (rs.isEmpty()) dropped.add(k) else totals.put(k.toString(), r2(rs.average()))
            }
            obj("run_id" to i, "label" to dates[i], "version" to 1, "start" to dates[i + 1], "end" to dates[min(dates.size - 1, i + 11)],
                "entry_date" to dates[i + 1], "capital" to 100000, "holds" to arr(holds), "dropped" to arr(dropped), "totals" to totals, "rows" to arr(rows))
        })
    }
}
