package com.melvora.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (start.sh runs it; surefire's default run leaves it out by its name):
 * launches the app under Robolectric as Android would, lets it settle, prints the texts on the
 * screen and writes a screenshot. Given -Dstart.home and -Dstart.work, it first goes through setup
 * with those addresses, picking the geocoder's first suggestion for each.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        settle()
        val home = System.getProperty("start.home").orEmpty()
        val work = System.getProperty("start.work").orEmpty()
        if (home.isNotBlank() && work.isNotBlank()) {
            compose.pick("Home", home, "Oxfordshire")
            compose.pick("Work", work, "Oxfordshire")
            compose.onNodeWithText("Find my buses").performClick()
            compose.waitUntil(120_000) { has("Next departures") || has("Could not") || has("No bus route") }
            // The board loads after the journeys are saved; a board with no buses left waits it out.
            runCatching { compose.waitUntil(30_000) { has("Leave ") } }
            settle()
        }
        println("== Texts on the screen ==")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println(it.text) }
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                node.children.forEach { walk(it) }
            }
            walk(root)
        }
        val file = File("target/start/screen.png").absoluteFile
        file.parentFile.mkdirs()
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== Screenshot: $file ==")
    }

    private fun has(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Gives the database and the stand-ins, which answer on other threads, time to land. */
    private fun settle() = repeat(4) {
        compose.waitForIdle()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }
}
