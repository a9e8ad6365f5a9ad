/*
 * Drives the navigation drawer of MainActivity: the count shown for each filter, the filters,
 * folders and settings the drawer opens, the header with the app name and sync state, and the
 * new-folder dialog. The helpers open the drawer through the Menu icon, click clickable nodes by
 * their text, and wait for a count or for an exact set of visible seeded titles. The folder test
 * also reads the stored folders through the DAO.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.data.AppDatabase
import com.example.ui.NoteFilter
import com.example.ui.Screen
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// A taller screen, so the three seeded notes all fit in the list (a wider one stalls a dialog's
// text field under Robolectric: robolectric/robolectric#8460).
@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    @get:Rule(order = 0) val reset = ResetAppData()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val dao get() = AppDatabase.getDatabase(rule.activity).noteDao()

    private fun openDrawer() {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.waitForIdle()
    }

    private fun pick(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * Matches a node that holds both the filter's label and the number, so the count is read from
     * that filter's entry and not from any number on screen.
     */
    private fun count(key: String, n: Int) =
        rule.await { rule.onAllNodes(hasText(label(key)) and hasText("$n")).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits until each of the three seeded titles is on screen exactly when it is passed in
     * titles, so the call also checks that the other titles are hidden.
     */
    private fun shows(vararg titles: String) = rule.await {
        listOf("Willkommen bei notize 26", "Cloud- & Lokale Datensicherung", "Notizen & Aufgaben").all { t ->
            rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() == t in titles
        }
    }

    @Test fun drawerCountsEachFilterAndOpensFiltersFoldersAndSettings() {
        shows("Willkommen bei notize 26", "Cloud- & Lokale Datensicherung", "Notizen & Aufgaben")
        openDrawer()
        // The seed: 3 notes, 2 of them starred, 1 reminder ahead, none in the trash.
        count("notes", 3); count("starred", 2); count("reminders", 1); count("trash", 0)
        pick(label("starred"))
        shows("Willkommen bei notize 26", "Notizen & Aufgaben")
        openDrawer(); pick(label("reminders"))
        shows("Cloud- & Lokale Datensicherung")
        openDrawer(); pick("Ideen")
        shows("Notizen & Aufgaben")
        assertEquals(NoteFilter.FOLDER, rule.viewModel.currentFilter.value)
        assertEquals("Ideen", rule.viewModel.selectedFolder.value?.name)

        // Only the tasks note is displayed in the Ideen folder, so single picks it. Trashing it
        // lowers notes from 3 to 2 and starred from 2 to 1, and raises trash to 1.
        val tasks = rule.viewModel.displayedNotes.value.single()
        rule.viewModel.moveToTrash(tasks)
        openDrawer()
        count("notes", 2); count("starred", 1); count("trash", 1)
        pick(label("trash"))
        // The trash filter now holds only the note that was just moved there.
        shows("Notizen & Aufgaben")
        openDrawer(); pick(label("settings"))
        rule.await { rule.viewModel.currentScreen.value == Screen.SETTINGS }
    }

    @Test fun headerShowsTheAppNameAndTheSyncState() {
        rule.waitForText(label("app_title"))
        openDrawer()
        rule.onNodeWithText(label("app_title")).assertExists()
        rule.onNodeWithText(label("last_sync"), substring = true).assertExists()
        rule.viewModel.preferencesManager.setCustomAppName("Mein Block")
        // A last sync time of 0 is expected to show the never-synced label instead of a date.
        rule.viewModel.preferencesManager.updateLastSyncTimestamp(0)
        rule.waitForText("Mein Block")
        rule.waitForText(label("never_synced"))

        rule.onNodeWithContentDescription(label("sync_now")).performClick()
        rule.waitForText(label("sync_in_progress"))
        // Advances the main looper's clock by two seconds, so work that the sync posts within that
        // time runs before isSyncing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.await { !rule.viewModel.isSyncing.value }
        rule.waitForText(label("last_sync"), substring = true)
    }

    @Test fun newFolderDialogAddsANamedFolderInTheChosenColourButNoBlankOne() {
        rule.waitForText("Ideen")
        openDrawer()
        pick(label("add_folder"))
        rule.waitForText(label("folder_name"))
        // A name made only of spaces must leave Save disabled.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithText(label("save")).assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("Reisen")
        // The colour swatches carry test tags built from their hex value.
        rule.onNodeWithTag("color_#E53935").performClick()
        rule.onNodeWithText(label("save")).performClick()
        rule.waitForText("Reisen")
        val folders = runBlocking { dao.getAllFoldersForBackup() }
        // Three seeded folders plus the new one.
        assertEquals(4, folders.size)
        assertEquals("#E53935", folders.single { it.name == "Reisen" }.colorHex)
    }
}
