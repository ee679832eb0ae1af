package cc.teldatro.stocklibs

import org.json.JSONObject

// Extension form of numOf; in its own file because both forms compile to numOf(JSONObject, String).
fun JSONObject.numOf(key: String): Double? = numOf(this, key)
