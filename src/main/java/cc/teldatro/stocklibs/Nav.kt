package cc.teldatro.stocklibs

/**
 * Navigation callbacks handed from the shell to every page. Lets page code push a
 * screen, close itself, or jump tabs.
 */
class Nav(
    val push: (Page) -> Unit,
    val pop: () -> Unit,
    val goTab: (Int) -> Unit,
    val toast: (String) -> Unit,
    val signOut: () -> Unit,
    val loginChanged: () -> Unit,
    val openChart: (String, String, String) -> Unit,
    val openHistory: (String, String) -> Unit,
)
