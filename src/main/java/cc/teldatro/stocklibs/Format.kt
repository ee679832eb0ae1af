package cc.teldatro.stocklibs

import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

/** Number at key: null when missing, JSON null, non-numeric or non-finite; numeric strings parse. */
fun numOf(o: JSONObject?, key: String): Double? {
    if (o == null || o.isNull(key)) return null
    val d = when (val v = o.opt(key)) {
        is Number -> v.toDouble()
        is String -> v.trim().toDoubleOrNull()
        else -> null
    }
    return d?.takeIf { it.isFinite() }
}

/** String at key; "" for a null object, a missing key or JSON null. */
fun strOf(o: JSONObject?, key: String): String =
    if (o == null || o.isNull(key)) "" else o.optString(key)

/** Localized text from a `{lang: text}` object (or its JSON string) at key: lang, then en, then cn,
 *  then the plain field named key without "_json". */
fun i18nOf(o: JSONObject, key: String, lang: String): String {
    val m = when (val raw = o.opt(key)) {
        is JSONObject -> raw
        is String -> runCatching { JSONObject(raw) }.getOrNull()
        else -> null
    }
    if (m != null) {
        for (l in listOf(lang, "en", "cn")) {
            val s = strOf(m, l)
            if (s.isNotEmpty()) return s
        }
    }
    return strOf(o, key.removeSuffix("_json"))
}

/** 2 decimals; "—" for null, NaN or infinite. */
fun fmtNum(v: Double?): String =
    if (v == null || !v.isFinite()) "—" else String.format(Locale.ROOT, "%.2f", v)

/** Signed percent, e.g. "+1.23%"; "—" for null. */
fun fmtPct(v: Double?): String = if (v == null || !v.isFinite()) "—" else fmtSigned(v) + "%"

/** Signed number, e.g. "+1.23" / "-1.23"; "—" for null. */
fun fmtSigned(v: Double?): String =
    if (v == null || !v.isFinite()) "—" else (if (v > 0) "+" else "") + String.format(Locale.ROOT, "%.2f", v)

/** Large number with 万/亿 (cn, tw, jp) or K/M/B (other languages); "—" for null. */
fun fmtBig(v: Double?, lang: String): String {
    if (v == null || !v.isFinite()) return "—"
    val a = abs(v)
    fun f(x: Double) = String.format(Locale.ROOT, "%.2f", x)
    return if (lang == "cn" || lang == "tw" || lang == "jp") when {
        a >= 1e8 -> f(v / 1e8) + "亿"
        a >= 1e4 -> f(v / 1e4) + "万"
        else -> String.format(Locale.ROOT, "%.0f", v)
    } else when {
        a >= 1e9 -> f(v / 1e9) + "B"
        a >= 1e6 -> f(v / 1e6) + "M"
        a >= 1e3 -> f(v / 1e3) + "K"
        else -> String.format(Locale.ROOT, "%.0f", v)
    }
}

/** up for a rise, down for a fall, flat otherwise (zero or null). */
fun pctColor(pct: Double?, colors: StockColors): Color = when {
    pct == null || pct.isNaN() -> colors.flat
    pct > 0 -> colors.up
    pct < 0 -> colors.down
    else -> colors.flat
}

/** "HH:mm:ss" of a millisecond time; null when ms <= 0 (never loaded). */
@Suppress("UNUSED_PARAMETER")
fun stampLabel(ms: Long, lang: String): String? =
    if (ms <= 0) null else SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date(ms))
