/*
 * Launches MainActivity under Robolectric with nothing set up beforehand and expects the setup
 * screen. In the night configuration it also draws the whole window into a bitmap with native
 * graphics and requires that not a single pixel is opaque pure black.
 */
package com.melvora.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnSetupScreenWhenNoJourneyIsSaved() {
        compose.onNodeWithText("Set up your commute").assertIsDisplayed()
        compose.onNodeWithText("Find my buses").assertIsDisplayed()
    }

    /** Issue 12: in the dark theme no text is drawn black on the dark background. */
    @Test
    @Config(qualifiers = "+night")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkThemeDrawsNoBlackText() {
        // Waiting for this node lets composition finish first, so the decor view has its real
        // width and height before the bitmap is sized from them.
        compose.onNodeWithText("Set up your commute").assertIsDisplayed()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The view tree must be drawn on the UI thread. ARGB_8888 keeps exact colours, so only
        // pixels equal to Color.BLACK are counted and dark greys pass.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        assertEquals(0, pixels.count { it == Color.BLACK })
    }
}
