/*
 * Starts MainActivity under Robolectric with native graphics, waits for the start screen, prints
 * every text in its semantics tree, and saves a screenshot as a PNG. The start method does the
 * waiting, printing and drawing. loaded and texts read the Compose semantics tree to decide when
 * the screen is ready and what to print.
 */
package pt.tiago.bubblenight

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start command (tools/start.sh): not a test, so `mvn test` leaves it out. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLaunch {
    /**
     * The rule launches MainActivity before start runs.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // This waits up to 20 000 ms for the daily menu label, and fails the run if it never
        // appears.
        rule.waitUntil(20_000) { loaded() }
        println("== Bubble Night, start screen ==")
        texts().forEach(::println)
        // The bitmap is sized to the decor view, and the view draws into it on the UI thread.
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The path is relative to the working directory. mkdirs creates the target folder if it is
        // missing.
        val file = File("target/start-screen.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    /**
     * The label comes from the app's resources, so the check works in any locale.
     */
    private fun loaded() = rule.activity.getString(R.string.menu_daily) in texts()

    /**
     * The walk uses the unmerged tree so that each Text's own strings are collected. It goes depth
     * first, with a parent's text before its children's.
     */
    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }
}
