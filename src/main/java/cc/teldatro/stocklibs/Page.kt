package cc.teldatro.stocklibs

/** Every page that can be pushed onto the navigation stack above the tabs. */
sealed class Page {
    data class Stock(val market: String, val symbol: String, val name: String) : Page()
    data class Sector(val code: String, val name: String) : Page()
    data class Formula(val brief: FormulaBrief) : Page()
    data class News(val id: String) : Page()
    data class Ann(val id: String, val code: String, val title: String, val name: String) : Page()
    /** A page not built yet; key is its L key. */
    data class Wip(val key: String) : Page()
    /** code "" = a new formula */
    data class FormulaEdit(val code: String) : Page()
    data class SimDetail(val id: String, val name: String) : Page()
    object Login : Page()
    object Search : Page()
    object Member : Page()
    object Points : Page()
    object Orders : Page()
    object MyFormulas : Page()
    object Subscriptions : Page()
    object Favorites : Page()
    object Messages : Page()
    object NewsList : Page()
    object Screener : Page()
    object Recharge : Page()
    object Sim : Page()
    object Redeem : Page()
    object Profile : Page()
    object Password : Page()
}

/** Full-screen K-line layer (Nav.openChart). */
data class FsChart(val market: String, val symbol: String, val name: String)

/** Full-screen history hits layer (Nav.openHistory). */
data class FsHist(val code: String, val name: String)
