/*
 * Renders the hit list inside a column as loading, a preview notice, an empty state, or one quote
 * row per hit. Rows prefer live quotes from the shared map and open the stock page when tapped.
 */
package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** 命中列表主体，限免时整块替换。 */
@Composable
fun ColumnScope.FormulaHitsContent(
  previewLimited: Boolean,
  hits: List<JSONObject>,
  loading: MutableState<Boolean>,
  lang: String,
  cs: ColorScheme,
  previewNotice: String,
  trading: Boolean,
  nav: Nav,
  live: MutableState<Map<String, JSONObject>>,
) {
  // Branch order matters: loading comes before previewLimited, and previewLimited hides the hits
  // even when the list has entries.
  when {
    loading.value -> Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) { LoadingBox(L.get("loading", lang)) }
    previewLimited -> Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.TopStart) { Text(previewNotice, color = cs.onSurfaceVariant, fontSize = 12.sp, lineHeight = 19.sp) }
    hits.isEmpty() -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) { StateBox(L.get("noHits", lang)) }
    else -> hits.forEachIndexed { i, h ->
      if (i > 0) ThinDivider()
      // Live map keys are market plus symbol in upper case, so market sh and symbol 600000 give
      // SH600000.
      val key = (h.optString("market") + h.optString("symbol")).uppercase()
      val lv = live.value[key]
      // A live entry supplies both last and pct; without one, last comes from the hit's close.
      val last = if (lv != null) numOf(lv, "last") else numOf(h, "close")
      val pct = if (lv != null) numOf(lv, "pct") else numOf(h, "pct")
      // The live tag shows only while trading and when a live entry exists.
      QuoteRow(strOf(h, "name"), key, fmtNum(last), pct, lang,
        livePill = if (lv != null && trading) L.get("liveTag", lang) else null,
        onClick = { nav.push(Page.Stock(h.optString("market"), h.optString("symbol"), h.optString("name"))) })
    }
  }
}
