/*
 * Starts the app: sets up Api with this activity, then shows the Compose content.
 */
package cc.teldatro.stocklibs

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so Api setup finishes before any content composes.
        Api.init(this)
        setContent {
            ComposableSingletonsMainActivity.content()
        }
    }
}
