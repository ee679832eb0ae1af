/*
 * Drives the launched app through Compose test nodes against StubServer, changing the server's
 * tabs, version code and tokens between steps to see how the shell, settings and update flow
 * react. Steps wait for a text before clicking because the screens fill in after their requests
 * return. Some results are read back from Api's shared fields or from Robolectric shadows of
 * DownloadManager and the application.
 */
package cc.teldatro.stocklibs

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.unit.LayoutDirection
import androidx.test.core.app.ApplicationProvider
import cc.teldatro.stocklibs.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The shell, language and skin, app update, session expiry. */
class ShellTest : AppTest() {
    @Test fun startShowsShellFromServerConfigAndOffersUpdate() {
        // The bogus id must be dropped, and the home tab, sent with an empty label, must still be
        // found under t("home").
        StubServer.setTabs("""[{"id":"watch","label":"Mine-W","icon":"star"},{"id":"bogus","label":"Dropped","icon":"flame"},{"id":"home","label":"","icon":"flame"}]""")
        // With version code 99 the start-up check is expected to offer an update.
        StubServer.setVersionCode(99)
        launch()
        waitFor(t("newVersion"), substring = true)
        node(t("brandName"))
        node("⌕")
        waitFor("Mine-W")
        node(t("home"))
        assertTrue(compose.onAllNodes(hasText("Dropped")).fetchSemanticsNodes().isEmpty())
        // The first configured tab (watch) is the one shown: signed out it asks to sign in.
        waitFor(t("needLogin"), substring = true)
    }

    @Test fun languageAndSkinSwitchAndSurviveRestart() {
        launch()
        tab("mine")
        // The menu rows move until the account card has loaded.
        waitFor(t("signInHint"))
        click(t("language"))
        click("English")
        waitFor(t("language", "en"))
        // The language choice lands in Api.lang and the skin choice below in Api.skin, both of
        // which the restart must keep.
        assertEquals("en", Api.lang)
        click(t("skin", "en"))
        click(t("skinLight", "en"))
        waitFor(t("skinLight", "en"))
        assertEquals("Light", Api.skin)
        // After the activity is recreated, the tab, sign-in hint and skin row are all looked up in
        // English.
        scenario!!.recreate()
        waitFor(t("mine", "en"))
        tab("mine", "en")
        waitFor(t("signInHint", "en"))
        waitFor(t("skinLight", "en"))
        click(t("language", "en"))
        click("العربية")
        waitFor(t("language", "ar"))
        val view = compose.onAllNodes(hasText(t("language", "ar")))[0].fetchSemanticsNode().layoutInfo
        // Arabic must turn the layout right-to-left, read from the layout info of the language
        // row's node.
        assertEquals(LayoutDirection.Rtl, view.layoutDirection)
    }

    @Test fun updateFromMineChecksDownloadsAndInstalls() {
        launch()
        tab("mine")
        waitFor(t("signInHint"))
        // The same button is pressed twice so the answer follows the server's version code, first
        // the seeded one, then 70.
        click(t("checkUpdate"))
        waitFor(t("upToDate"))
        StubServer.setVersionCode(70)
        click(t("checkUpdate"))
        waitFor(t("newVersion"), substring = true)
        click(t("updateDownload"))
        val dm = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The shadow counts one enqueued download, which shows the download button queued the APK.
        assertEquals(1, shadowOf(dm).requestCount)
        click(t("updateInstall"))
        // The APK is not on disk here, so install falls back to the browser.
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString!!.endsWith(".apk"))
    }

    @Test fun expiredSessionShowsSignedOut() {
        launch(StubServer.createUser("13800000011"))
        tab("mine")
        waitFor(t("avatarHint"))
        // With every token revoked, the request sent on switching to the watch tab should get a
        // 401, so the test waits up to 15 seconds for Api to clear its token.
        StubServer.revokeAll()
        tab("watch")
        compose.waitUntil(15_000) { Api.token == null }
        tab("mine")
        waitFor(t("signInHint"))
    }
}
