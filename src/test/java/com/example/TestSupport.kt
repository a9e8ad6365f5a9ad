package com.example

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.example.data.AppDatabase
import com.example.data.model.Language
import com.example.data.model.StringsHelper
import com.example.ui.MainViewModel

/** The view model that MainActivity itself holds. */
val AndroidComposeTestRule<*, out ComponentActivity>.viewModel: MainViewModel
    get() = ViewModelProvider(activity)[MainViewModel::class.java]

/** A label as the app shows it in its default language (German). */
fun label(key: String): String = StringsHelper.get(key, Language.DE)

/** Waits for a condition, running the main looper's tasks (coroutines resumed on Main) meanwhile. */
fun ComposeTestRule.await(timeoutMs: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); condition() }

/** Opens settings from the drawer, as a user does. */
fun ComposeTestRule.openSettings() {
    onNodeWithContentDescription("Menu").performClick()
    waitForIdle()
    onNode(hasText(label("settings")) and hasClickAction()).performClick()
    waitForText(label("appearance"))
}

/** Clicks a text, scrolling to it first where it stands in a scrolling page. */
fun ComposeTestRule.clickScrolling(text: String) {
    val node = onNodeWithText(text)
    if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
    node.performClick()
}

/** Leaves out the closed drawer's nodes, which stay composed off screen. */
val isOnScreen = SemanticsMatcher("is on screen") { it.boundsInRoot.right > 0f }

fun ComposeTestRule.waitForNode(matcher: SemanticsMatcher, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitForNode(hasText(text, substring = substring), timeoutMs)

/**
 * Outside the activity's rule. Statics outlive a Robolectric test: the view model factory's
 * singleton holds the first test's Application (so its settings and files), and Room's singleton
 * its database. Each test starts without them.
 */
class ResetAppData : org.junit.rules.ExternalResource() {
    override fun before() {
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    override fun after() = resetDatabase()
}

/** Room's singleton and its file outlive a Robolectric test: close it and delete the file. */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    val db = field.get(null) as AppDatabase? ?: return
    val path = db.openHelper.writableDatabase.path
    db.close()
    field.set(null, null)
    if (path != null) android.database.sqlite.SQLiteDatabase.deleteDatabase(java.io.File(path))
}
