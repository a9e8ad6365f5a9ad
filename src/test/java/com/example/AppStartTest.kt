/*
 * Launches MainActivity under Robolectric and checks the first start: the seeded notes in their
 * folders, the top bar and background colours in the light and dark themes, the keep-screen-on
 * window flag, and the PIN lock after the app goes to the background. Colours are checked by
 * drawing the decor view into a bitmap and sampling pixels. Changes go through the view model or
 * its preferences manager, and the test then waits for the screen or the window to follow.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.example.data.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The lower order makes ResetAppData the outer rule, so its setup runs before the compose rule
     * launches MainActivity.
     */
    @get:Rule(order = 0) val reset = ResetAppData()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun backgroundPixel(): Int {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Samples a pixel two pixels in from the bottom-left corner, far from the top bar, so it
        // shows the page background. waitForIdle first lets pending recomposition finish drawing.
        return bitmap.getPixel(2, view.height - 2)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun startShowsTheSeededNotesInTheirFoldersUnderTheThemeColour() {
        val seeded = mapOf(
            "Willkommen bei notize 26" to "Persönlich",
            "Cloud- & Lokale Datensicherung" to "Arbeit / Beruf",
            "Notizen & Aufgaben" to "Ideen"
        )
        // Requiring exactly one node that carries both texts ties each title to its folder within
        // one list item, instead of finding them anywhere on screen.
        seeded.forEach { (title, folder) -> rule.await { rule.onAllNodes(hasText(title) and hasText(folder)).fetchSemanticsNodes().size == 1 } }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The top bar is drawn in the theme colour (turquoise by default).
        assertEquals(0xFF00897B.toInt(), bitmap.getPixel(view.width / 2, 4))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun themeModeAndKeepScreenOnFollowTheirSettings() {
        // Luminance above 0.8 in the default theme and below 0.2 after DARK checks the mode
        // without pinning an exact colour.
        assertTrue(Color.luminance(backgroundPixel()) > 0.8f)
        rule.runOnIdle { rule.viewModel.setThemeMode(ThemeMode.DARK) }
        assertTrue(Color.luminance(backgroundPixel()) < 0.2f)

        val flags = { rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertEquals(0, flags())
        rule.runOnIdle { rule.viewModel.setKeepScreenOn(true) }
        rule.await { flags() != 0 }
        rule.runOnIdle { rule.viewModel.setKeepScreenOn(false) }
        rule.await { flags() == 0 }
    }

    @Test fun leavingTheAppLocksItUntilTheRightPinIsTyped() {
        rule.runOnIdle { rule.viewModel.preferencesManager.setAppLock(true, "1234") }
        // Dropping to CREATED and resuming again stands for leaving and reopening the app, which
        // the test expects to raise the PIN dialog.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // The dialog's window can show a frame after the activity resumes.
        rule.await { runCatching { rule.onNodeWithText(label("enter_pin")).assertIsDisplayed() }.isSuccess }

        rule.onNode(hasSetTextAction()).performTextInput("1111")
        rule.onNodeWithText(label("ok")).performClick()
        rule.onNodeWithText(label("wrong_pin")).assertIsDisplayed()

        rule.onNode(hasSetTextAction()).performTextReplacement("1234")
        rule.onNodeWithText(label("ok")).performClick()
        rule.onNodeWithText(label("enter_pin")).assertDoesNotExist()
    }
}
