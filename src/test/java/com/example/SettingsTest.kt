/*
 * Drives MainActivity's settings screen through its Compose UI under Robolectric, then checks the
 * result in the view model's preferences, the window flags, the Room database or the latest toast.
 * Controls are found by their German labels from label. Clicks go through clickScrolling, so
 * entries lower on a scrolling page are brought into view first. Waits use await, which idles the
 * main looper on every poll, so work resumed on Main can finish before the condition is read.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.example.data.AppDatabase
import com.example.data.FontSize
import com.example.data.ThemeMode
import com.example.data.entity.NoteEntity
import com.example.data.model.Language
import com.example.data.model.StringsHelper
import com.example.ui.Screen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Order 0 makes this the outer rule, so its cleanup of shared statics runs before the activity
     * is launched and after it has finished.
     */
    @get:Rule(order = 0) val reset = ResetAppData()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the view model is looked up from the activity at each use rather than once.
     */
    private val prefs get() = rule.viewModel.preferencesManager

    /**
     * Reads the database directly, not through the UI; being blocking, it can serve as a polled
     * await condition.
     */
    private fun notes(): List<NoteEntity> = runBlocking { AppDatabase.getDatabase(rule.activity).noteDao().getAllNotesForBackup() }

    private fun openSettings() = rule.openSettings()
    private fun click(text: String) = rule.clickScrolling(text)

    /**
     * Matches only inside a dialog, so a text that the page behind also shows does not match
     * twice.
     */
    private fun clickInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    /**
     * Idles first so that a toast posted by pending main-thread work is counted.
     */
    private fun lastToast(): String? { rule.waitForIdle(); return ShadowToast.getTextOfLatestToast() }

    @Test fun appearance() {
        openSettings()
        click(label("app_name_setting")); type("Meine Liste"); click(label("save"))
        rule.waitForText("Meine Liste")
        click(label("app_name_setting")); click(label("reset_to_default"))
        rule.await { prefs.customAppName.value == null }
        click(label("theme")); click(label("theme_dark"))
        rule.await { prefs.themeMode.value == ThemeMode.DARK }
        // Colour swatches are found by content description; the preference then holds this exact
        // string.
        click(label("theme_color")); rule.onNodeWithContentDescription("red").performClick()
        rule.await { prefs.themeColor.value == "#E53935" }
        click(label("language")); click("English")
        rule.waitForText(StringsHelper.get("appearance", Language.EN))
    }

    @Test fun options() {
        openSettings()
        click(label("notes_list_options"))
        // The date checkbox shows the creation_date label without its trailing colon; clicking it
        // turns the date off, while titles stay on and grid view is chosen.
        click(label("creation_date").removeSuffix(":")); click(label("view_grid")); click(label("ok"))
        rule.await { !prefs.showDate.value && prefs.showTitle.value && prefs.isGridView.value }
        click(label("font_size")); click(label("font_huge"))
        rule.await { prefs.fontSize.value == FontSize.HUGE }
        click(label("keep_screen_on"))
        // The infix and binds tighter than !=, so the flags are masked before the comparison; this
        // checks that the activity applied the option to its window.
        rule.await { rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        click(label("auto_date"))
        rule.await { prefs.autoDate.value }
    }

    @Test fun pinSetHereLocksTheNextStartAndLockNoneRemovesIt() {
        openSettings()
        click(label("app_lock")); click(label("lock_pin"))
        type("1234"); click(label("ok"))
        assertEquals(label("pin_set_success"), lastToast())
        // Stopping and then resuming the activity stands for leaving and returning, after which
        // the app must ask for the PIN just set.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForText(label("enter_pin"))
        type("1234"); click(label("ok"))
        rule.waitForText(label("appearance"))
        click(label("app_lock")); click(label("lock_none"))
        assertEquals(label("pin_removed"), lastToast())
        assertFalse(prefs.isAppLockEnabled.value)
        click(label("security_email")); type("ich@example.org"); click(label("save"))
        rule.waitForText("ich@example.org")
    }

    @Test fun backupMadeAndRestoredFromTheSavedListBringsTheNotesBack() {
        // Waits until the database holds three notes, the count the later assertions rely on.
        rule.await { notes().size == 3 }
        openSettings()
        // With nothing saved yet, restoring reports that no backup exists.
        click(label("restore_backup")); rule.waitForText(label("no_backup_found")); click(label("cancel"))
        click(label("backup_format")); click(label("backup_format_json"))
        click(label("create_backup")); rule.waitForText(label("backup_success_title")); click(label("ok"))
        // Clears the data without the UI, so only the restore can bring the notes back.
        runBlocking { rule.viewModel.noteRepository.clearAllData() }
        rule.await { notes().isEmpty() }
        click(label("restore_backup"))
        // single() fails unless exactly one backup file is listed, so this also checks that one
        // backup was written; its name is the entry to click.
        click(rule.viewModel.backupRepository.listBackupFiles().single().name)
        rule.await { notes().size == 3 }
        assertEquals("${label("restore_success")} (3)", lastToast())
    }

    @Test fun restoreFromAPickedBkpFile() {
        rule.await { notes().size == 3 }
        // A JSON array of notes in a file, handed to the app below as if the user had picked it.
        val file = File(rule.activity.cacheDir, "picked.bkp").apply { writeText("""[{"title":"Aus Datei","content":"x"}]""") }
        openSettings()
        click(label("restore_backup")); click(label("select_backup_file"))
        val shadow = shadowOf(rule.activity)
        // Robolectric records the picker launch instead of showing a picker; the test checks that
        // it asks to open a document and accepts any MIME type.
        val started = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        assertTrue("*/*" in started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!)
        // Delivers the file's Uri as the picker's successful result, on the UI thread once idle.
        rule.runOnIdle { shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        rule.await { notes().any { it.title == "Aus Datei" } }
    }

    @Test fun pastedJsonInAnotherShapeIsReadAndAnEmptyPasteRestoresNothing() {
        rule.await { notes().size == 3 }
        openSettings()
        click(label("restore_backup")); click(label("paste_json_code"))
        rule.onNode(hasText(label("restore")) and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        // The keys differ from a normal backup, yet title, content and tags must still be read;
        // the tags then appear as filter chips on the notes list.
        type("""{"notizen":[{"titel":"Eingefügt","inhalt":"Text","tags":["backen","familie"]}]}"""); click(label("restore"))
        rule.await { notes().any { it.title == "Eingefügt" && it.content == "Text" } }
        assertEquals(4, notes().size)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("#backen")
        click("#backen")
        // Filtering by the pasted tag must leave only the pasted note displayed.
        rule.await { rule.viewModel.displayedNotes.value.map { it.title } == listOf("Eingefügt") }
    }

    @Test fun storageStatsAboutTipsAndWhatIsNew() {
        rule.await { notes().size == 3 }
        openSettings()
        rule.onNodeWithText(label("total_folders")).performScrollTo()
        // Both counts on the settings page (the drawer's counts are elsewhere): 3 notes, 3 folders.
        rule.await { rule.onNodeWithText(label("total_notes")).onParent().onChildren().filter(hasText("3")).fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText(label("app_version_premium")).performScrollTo()
        for (key in listOf("useful_tips", "new_features")) {
            click(label(key))
            rule.waitForNode(hasText(label(key)))
            // Each entry opens a page bearing its own label, and no settings heading may remain,
            // so that page replaced settings rather than appearing beside it.
            rule.onAllNodesWithText(label("appearance")).assertCountEquals(0)
            rule.onNodeWithContentDescription("Back").performClick()
            rule.waitForText(label("appearance"))
        }
    }

    @Test fun logoutAsksFirstThenClearsEverything() {
        rule.await { notes().size == 3 }
        // Set beforehand so that logging out can be seen to clear preferences as well as notes.
        prefs.setCustomAppName("Mein Name")
        openSettings()
        click(label("logout"))
        rule.waitForText(label("logout_confirm_desc"))
        // The dialog's confirm button carries the same label as the entry clicked above.
        clickInDialog(label("logout"))
        rule.await { notes().isEmpty() && rule.viewModel.currentScreen.value == Screen.NOTES_LIST }
        assertNull(prefs.customAppName.value)
    }
}
