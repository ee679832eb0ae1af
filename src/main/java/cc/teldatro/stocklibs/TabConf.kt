/*
 * Holds one tab's id, label and icon string.
 */
package cc.teldatro.stocklibs

data class TabConf(val id: String, val label: String, val icon: String)
