package cc.teldatro.stocklibs

/** The facts of one formula that lists, cards and the detail page share. */
data class FormulaBrief(
    val code: String,
    val name: String,
    val desc: String = "",
    val author: String = "",
    val isPlatform: Boolean = false,
    val forwardRet: Double? = null,
    val trackDays: Int = 0,
    val latestHitCount: Int = 0,
    val useCount: Int = 0,
    val subscriberCount: Int = 0,
    val favs: Int = 0,
    val chargeMode: String = "",
    val priceCny: Double = 0.0,
    val licensePoints: Int = 0,
    val trackingPointsPerDay: Int = 0,
)
