package cc.teldatro.stocklibs

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cc.teldatro.stocklibs.stub.StubServer
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs the real MainActivity against the replacement server of stubs/, started once on 127.0.0.1
 * and re-seeded before every test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Robolectric empties the main looper between tests. A dispatch that AndroidUiDispatcher had
     * queued there is then lost while its "scheduled" flag stays set, so state written outside
     * composition (Rt pushes) is never applied and Compose never gets idle. Post it again.
     */
    @Before fun reviveUiDispatcher() {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val cb = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(d)
        Handler(Looper.getMainLooper()).post(cb as Runnable)
    }

    @Before fun startServer() {
        StubServer.start()
        StubServer.reset()
        // No update is offered unless a test raises the server's versionCode.
        StubServer.setVersionCode(Api.APP_BUILD)
        Api.init(ApplicationProvider.getApplicationContext())
        // Api keeps the first test's preferences object, so it is emptied for every test.
        val f = Api::class.java.getDeclaredField("prefs").apply { isAccessible = true }
        (f.get(Api) as SharedPreferences).edit().clear().commit()
        Rt.reset()
    }

    @After fun closeApp() {
        scenario?.close()
        Rt.reset()
    }

    /** Starts the app, signed in with [token] when it is given. */
    fun launch(token: String? = null) {
        Api.token = token
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 15_000) {
        compose.waitUntil(timeout) {
            compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun waitGone(text: String, timeout: Long = 15_000) {
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitFor(text, substring)
        return compose.onAllNodes(hasText(text, substring = substring))[0]
    }

    fun click(text: String, substring: Boolean = false, index: Int = 0) {
        waitFor(text, substring)
        val m = hasText(text, substring = substring) and hasClickAction()
        val n = if (compose.onAllNodes(m).fetchSemanticsNodes().size > index) compose.onAllNodes(m)[index]
        else compose.onAllNodes(hasText(text, substring = substring))[index]
        runCatching { n.performScrollTo() }
        n.performClick()
        compose.waitForIdle()
    }

    /** Replaces the text of the input field labelled [label]. */
    fun type(label: String, text: String) {
        waitFor(label)
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
        compose.waitForIdle()
    }

    fun absent(text: String) = assertTrue("$text shown", compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty())

    /** The page's own back control. */
    fun back() = click("\u2039")

    /** Opens the bottom tab with the given id (its label is L's text for the id). */
    fun tab(id: String, lang: String = "cn") = click(t(id, lang), index = 0)

    fun t(key: String, lang: String = "cn") = L.get(key, lang)
}
