/*
 * Runs the whole app once against StubServer so its first screen can be inspected without a
 * device. It prints every text in the Compose semantics tree and paints all window views into one
 * bitmap saved as target/start.png. The NATIVE graphics mode makes Robolectric draw real pixels
 * into that bitmap.
 */
package cc.teldatro.stocklibs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import cc.teldatro.stocklibs.stub.StubServer
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`): runs MainActivity against the
 * replacement server, saves target/start.png and prints the first screen's texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test fun start() {
        // start() returns the base URL, and if the server already runs it returns that URL
        // unchanged.
        println("replacement server: " + StubServer.start())
        launch()
        waitFor(t("gainers"))
        compose.waitForIdle()
        // The fixed pause between two idle waits gives work those waits do not track time to
        // settle before texts and pixels are read.
        Thread.sleep(1500)
        compose.waitForIdle()
        val root = compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
        root.flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
            .forEach { println("| " + it.text) }
        // getWindowViews is not public, so it is reached by reflection to get the root view of
        // each window.
        val views = WindowManagerGlobal.getInstance().let { g ->
            g.javaClass.getDeclaredMethod("getWindowViews").apply { isAccessible = true }.invoke(g) as List<*>
        }.filterIsInstance<View>()
        val first = views.first()
        // The canvas takes the first view's size, and each view is drawn at its on-screen offset
        // so the windows overlap as they would on a device.
        val bmp = Bitmap.createBitmap(first.width, first.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        views.forEach { v ->
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
        }
        shadowOf(Looper.getMainLooper()).idle()
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/start.png")
    }
}
