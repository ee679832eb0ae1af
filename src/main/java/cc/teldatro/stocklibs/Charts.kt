/*
 * Draws a price chart of candles or compare points with formula buy and sell marks, and shows a
 * dialog with the details of a chosen mark. parseFormulaMarks turns a JSON object into FormulaMark
 * lists. StockChart cuts both series to one window set by zoom and panStart, then passes that
 * window and a shared selected-mark state to StockChartBody. Whenever that state holds a mark, a
 * dialog lists the mark's formulas using strings from markText. stockPriceLimitPct returns a daily
 * limit fraction; its index case of 1.0 equals the default of StockChart's limitPct.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Every language has the same seven keys. Callers replace the {hold} and {n} placeholders with a
 * day count.
 */
private val MARK_TEXT: Map<String, Map<String, String>> = mapOf(
    "cn" to mapOf("buy" to "公式买入", "sell" to "持有{hold}日卖出", "signal" to "信号", "entry" to "买入", "hold" to "持有 {n} 日", "ret" to "收益", "close" to "关闭"),
    "tw" to mapOf("buy" to "公式買入", "sell" to "持有{hold}日賣出", "signal" to "訊號", "entry" to "買入", "hold" to "持有 {n} 日", "ret" to "收益", "close" to "關閉"),
    "jp" to mapOf("buy" to "公式買い", "sell" to "{hold}日保有後売り", "signal" to "シグナル", "entry" to "買い", "hold" to "{n}日保有", "ret" to "リターン", "close" to "閉じる"),
    "en" to mapOf("buy" to "Formula buy", "sell" to "Sell after {hold} days", "signal" to "Signal", "entry" to "Buy", "hold" to "Held {n} days", "ret" to "Return", "close" to "Close"),
    "de" to mapOf("buy" to "Formelkauf", "sell" to "Verkauf nach {hold} Tagen", "signal" to "Signal", "entry" to "Kauf", "hold" to "{n} Tage gehalten", "ret" to "Rendite", "close" to "Schließen"),
    "fr" to mapOf("buy" to "Achat formule", "sell" to "Vente après {hold} jours", "signal" to "Signal", "entry" to "Achat", "hold" to "Détenu {n} jours", "ret" to "Rendement", "close" to "Fermer"),
    "es" to mapOf("buy" to "Compra de fórmula", "sell" to "Venta tras {hold} días", "signal" to "Señal", "entry" to "Compra", "hold" to "Mantenido {n} días", "ret" to "Rentabilidad", "close" to "Cerrar"),
    "ar" to mapOf("buy" to "شراء بالصيغة", "sell" to "بيع بعد {hold} أيام", "signal" to "إشارة", "entry" to "شراء", "hold" to "الاحتفاظ {n} أيام", "ret" to "العائد", "close" to "إغلاق"),
)

/**
 * The checks run in order and the first match wins. BJ gives 0.30 for any symbol, and a 300, 301
 * or 688 symbol gives 0.20 even when the name contains ST. For example, market "SH", symbol
 * "688001", name "ST X" gives 0.20. Because of the uppercasing, case does not matter, and "ST" may
 * appear anywhere in the name.
 */
internal fun stockPriceLimitPct(market: String, symbol: String, name: String, isIndex: Boolean): Double {
    if (isIndex) return 1.0

    val m = market.uppercase()
    val sym = symbol.uppercase()

    return when {
        m == "BJ" -> 0.30
        sym.startsWith("300") || sym.startsWith("301") || sym.startsWith("688") -> 0.20
        name.uppercase().contains("ST") -> 0.05
        else -> 0.10
    }
}

/**
 * An unknown language falls back to the English table, and an unknown key returns itself. For
 * example, ("xx", "close") gives "Close", and ("en", "foo") gives "foo".
 */
fun markText(lang: String, key: String): String {
    val m = MARK_TEXT[lang] ?: MARK_TEXT.getValue("en")
    return m[key] ?: key
}

internal fun parseFormulaMarks(root: JSONObject?): List<FormulaMark> {
    // A null root or a missing "marks" array yields an empty list.
    val arr = root?.optJSONArray("marks") ?: return emptyList()

    val out = mutableListOf<FormulaMark>()

    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val d = o.optString("date")
        val t = o.optString("type")

        // optString returns an empty string for a missing field, so entries with no date, or with
        // a type other than exactly "B" or "S", are skipped.
        if (d.isEmpty() || (t != "B" && t != "S")) continue

        // A missing formulas array counts as empty, so the mark is then dropped below.
        val fa = o.optJSONArray("formulas") ?: JSONArray()
        val formulas = mutableListOf<FormulaMarkFormula>()

        for (j in 0 until fa.length()) {
            val fo = fa.optJSONObject(j) ?: continue

            // Missing text fields become empty strings, and hold defaults to 5. ret is null when
            // it is absent or JSON null, so the dialog leaves the return out.
            formulas.add(
                FormulaMarkFormula(
                    code = fo.optString("code"),
                    name = fo.optString("name"),
                    signalDate = fo.optString("signal_date"),
                    entryDate = fo.optString("entry_date"),
                    exitDate = fo.optString("exit_date"),
                    hold = fo.optInt("hold", 5),
                    ret = if (fo.has("ret") && !fo.isNull("ret")) fo.optDouble("ret") else null,
                ),
            )
        }

        // Marks whose formulas were all missing or non-objects are dropped.
        if (formulas.isNotEmpty()) out.add(FormulaMark(d, t, formulas))
    }

    return out
}

@Composable
fun StockChart(
    candles: List<Candle>?,
    minute: List<ChartPoint>? = null,
    prevClose: Double? = null,
    lang: String,
    limitPct: Double = 1.0,
    modifier: Modifier = Modifier,
    height: Dp = 228.dp,
    fillHeight: Boolean = false,
    zoom: Float = 1f,
    panStart: Float = 0f,
    cross: Offset? = null,
    marks: List<FormulaMark> = emptyList(),
    // The body always draws the price axis; the flag is accepted for the full-screen call.
    showPriceAxis: Boolean = false,
) {
    val c = LocalStockColors.current
    val scheme = MaterialTheme.colorScheme
    val textMeasurer = rememberTextMeasurer()
    val candleList = candles ?: emptyList()
    val compareList = minute ?: emptyList()
    val maxPoints = maxOf(candleList.size, compareList.size)
    // Zoom is clamped to 1..8, and the window is never shorter than 2. For example, 100 points at
    // zoom 4 gives 25, and zoom 0.5 clamps to 1, which gives 100.
    val visibleCount = if (maxPoints <= 0) 0 else max(2, (maxPoints / zoom.coerceIn(1f, 8f)).roundToInt())
    // panStart is clamped so the window fits. With 100 points and a window of 25, a pan of 90
    // becomes 75.
    val startIndex = if (maxPoints <= visibleCount) 0 else panStart.coerceIn(0f, (maxPoints - visibleCount).toFloat()).roundToInt()
    // With a single point the window is 2 but this caps the end at 1.
    val endExclusive = if (maxPoints <= 0) 0 else minOf(maxPoints, startIndex + visibleCount)
    // Candles and compare points may differ in length, so each window's start and end are capped at
    // its own list size.
    val visibleCandles = if (candleList.isEmpty()) emptyList() else candleList.subList(minOf(startIndex, candleList.size), minOf(endExclusive, candleList.size))
    val visibleComparePoints = if (compareList.isEmpty()) emptyList() else compareList.subList(minOf(startIndex, compareList.size), minOf(endExclusive, compareList.size))
    // The chart counts as empty only when both windows are empty.
    val emptyState = visibleCandles.isEmpty() && visibleComparePoints.isEmpty()
    val axisStyle = TextStyle(color = scheme.onSurfaceVariant, fontSize = 9.sp)
    val labelStyle = TextStyle(color = scheme.onSurfaceVariant, fontSize = 10.sp)
    val chartSize = if (fillHeight) Modifier.fillMaxSize() else Modifier.fillMaxWidth().height(height)
    // This same state object is passed to StockChartBody as selectedMark, and the dialog below
    // appears while it holds a mark.
    val activeMarkState = remember { mutableStateOf<FormulaMark?>(null) }
    var activeMark by activeMarkState

    BoxWithConstraints(modifier.then(chartSize), contentAlignment = Alignment.Center) {
        // StockChartBody returns a function, which is applied here to the BoxWithConstraints
        // scope.
        StockChartBody(
            empty = emptyState,
            lang = lang,
            cs = scheme,
            sizeMod = chartSize,
            cdl = visibleCandles,
            pts = visibleComparePoints,
            preClose = prevClose,
            priceLimitPct = limitPct,
            zoom = zoom,
            stock = c,
            measurer = textMeasurer,
            axisStyle = axisStyle,
            labelStyle = labelStyle,
            cross = cross,
            marks = marks,
            selectedMark = activeMarkState,
        )(this)
    }

    // Dismissing the dialog and pressing the close button both clear the state, which removes the
    // dialog.
    activeMark?.let { mark ->
        AlertDialog(
            onDismissRequest = { activeMark = null },
            confirmButton = { TextButton(onClick = { activeMark = null }) { Text(markText(lang, "close")) } },
            title = {
                val q = mark.formulas.firstOrNull()
                val base = markText(lang, if (mark.type == "B") "buy" else "sell")
                Text("${mark.date} · ${base.replace("{hold}", (q?.hold ?: 5).toString())}", fontWeight = FontWeight.SemiBold)
            },
            text = {
                Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                    // The title uses the first formula's hold, or 5 when there are no formulas,
                    // while each row below uses its own hold.
                    mark.formulas.forEach { f ->
                        val name = f.name.ifEmpty { f.code }
                        Text(name, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        // Buy marks show the signal and entry dates. Sell marks show the hold days
                        // and, when ret is present, the return with one decimal. For example, ret
                        // 3.456 gives "3.5%", so ret is read as a value already in percent.
                        val line = if (mark.type == "B") {
                            markText(lang, "signal") + " " + f.signalDate + " · " + markText(lang, "entry") + " " + f.entryDate
                        } else {
                            (markText(lang, "hold").replace("{n}", f.hold.toString())) +
                                f.ret?.let { " · " + markText(lang, "ret") + " " + "%.1f".format(it) + "%" }.orEmpty()
                        }

                        Text(line, color = scheme.onSurfaceVariant, fontSize = 11.sp)
                        // Spacing after each formula separates the entries in the scrolling
                        // column, which is capped at 320dp high.
                        Spacer(Modifier.height(8.dp))
                    }
                }
            },
        )
    }
}
