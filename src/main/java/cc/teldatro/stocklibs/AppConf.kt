/*
 * Turns the server's layout JSON into an AppConf and falls back to defaults one field at a time.
 * parse keeps only tab entries whose id is in KNOWN, and replaces the whole tab list with the
 * defaults if none survive. Sizes outside their ranges, and missing sizes, revert to 20, 30 and 8.
 */
package cc.teldatro.stocklibs

import org.json.JSONObject

/**
 * 底栏/内页尺寸配置：底栏顺序/标签/图标、列表尺寸、居中样式。
 *
 * `config` JSON 形如：
 *  { "tabs":[{"id":"market","label":"精选","icon":"flame"}, ...],
 *    "center_style":"float", "sizes":{"list":20,"market":30,"home_rows":8} }
 *
 * 客户端校验：未知 id 丢弃；解析不出任何底栏段时回退默认五槽；尺寸越界回退默认值。
 */
data class AppConf(
    val tabs: List<TabConf>,
    val centerStyle: String,
    val sizeList: Int,
    val sizeMarket: Int,
    val sizeHome: Int,
) {
    companion object {
        /** 客户端认识的底栏 id；服务端下发的未知 id 一律丢弃 */
        val KNOWN = setOf("home", "quotes", "market", "watch", "mine")

        /** 默认配置：五个底栏段、flat 居中样式 */
        fun defaults() = AppConf(
            tabs = listOf(
                TabConf("home", "", "home"),
                TabConf("quotes", "", "chart"),
                TabConf("market", "", "bag"),
                TabConf("watch", "", "star"),
                TabConf("mine", "", "user"),
            ),
            centerStyle = "flat",
            sizeList = 20,
            sizeMarket = 30,
            sizeHome = 8,
        )

        /**
         * A null json or a missing "config" object returns defaults() unchanged.
         */
        fun parse(json: JSONObject?): AppConf {
            val cfg = json?.optJSONObject("config") ?: return defaults()
            val tabs = mutableListOf<TabConf>()
            cfg.optJSONArray("tabs")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Non-object entries are skipped; repeated known ids are all kept.
                    val t = arr.optJSONObject(i) ?: continue
                    val id = t.optString("id")
                    if (id !in KNOWN) continue
                    // A missing icon becomes "home"; the label may stay "".
                    tabs.add(TabConf(id, t.optString("label"), t.optString("icon").ifEmpty { "home" }))
                }
            }
            val sizes = cfg.optJSONObject("sizes")
            return AppConf(
                tabs = tabs.ifEmpty { defaults().tabs },
                centerStyle = cfg.optString("center_style").ifEmpty { "flat" },
                sizeList = sizes?.optInt("list")?.takeIf { it in 5..50 } ?: 20,
                sizeMarket = sizes?.optInt("market")?.takeIf { it in 5..50 } ?: 30,
                sizeHome = sizes?.optInt("home_rows")?.takeIf { it in 5..30 } ?: 8,
            )
        }
    }
}
