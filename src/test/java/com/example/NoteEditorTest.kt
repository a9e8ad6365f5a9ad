/*
 * Drives the note editor from the notes list: a new note with every field set, a checklist saved
 * and reopened, clearing a stored note's reminder, and sharing and trashing from the editor. Every
 * test first waits for the three seeded notes. saveNew relies on that count: it waits for a fourth
 * note and the return to the list, then reads back the row with the highest id. Fields are checked
 * in the stored rows, not only on screen.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.data.AppDatabase
import com.example.data.entity.NoteEntity
import com.example.ui.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The note editor (NoteEditScreen), driven on screen from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class NoteEditorTest {
    @get:Rule(order = 0) val reset = ResetAppData()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val dao get() = AppDatabase.getDatabase(rule.activity).noteDao()
    private fun notes(): List<NoteEntity> = runBlocking { dao.getAllNotesForBackup() }

    /** Opens the editor for a new note with the list's add button (no title), or taps a seeded note. */
    private fun open(title: String? = null): NoteEntity? {
        rule.await { notes().size == 3 }
        val note = title?.let { t -> notes().single { it.title == t } }
        rule.waitForText(title ?: notes().first().title)
        // Without a title the add button opens an empty editor; with one, a tap opens the stored
        // note, and the tests then switch to editing with the Edit icon.
        if (note == null) icon(label("new_note")) else rule.onNodeWithText(note.title).performClick()
        return note
    }

    private fun click(key: String) = rule.onNode(hasText(label(key)) and isOnScreen).performClick()
    private fun icon(description: String) = rule.onNodeWithContentDescription(description).performClick()
    private fun type(key: String, text: String) = rule.onNodeWithText(label(key)).performTextInput(text)

    private fun saveNew(): NoteEntity {
        click("save")
        rule.await { notes().size == 4 && rule.viewModel.currentScreen.value == Screen.NOTES_LIST }
        // Takes the row with the highest id as the note just saved.
        return notes().maxBy { it.id }
    }

    @Test fun savingANewNoteKeepsEveryField() {
        open()
        type("title_hint", "Einkauf")
        type("note_hint", "Brot holen")
        icon("Folder")
        rule.onNode(hasText("Ideen") and hasAnyAncestor(isDialog())).performClick()
        icon("Color")
        rule.onNodeWithTag("#FFF9C4").performClick()
        click("starred")
        click("note_lock")
        type("add_tag", "home")
        icon("Add tag")
        type("add_tag", "work")
        icon("Add tag")
        // Removes the first tag chip, home, so only work is stored in tags.
        rule.onAllNodesWithContentDescription("Remove tag")[0].performClick()
        click("set_reminder")
        // The first OK accepts the date picker and the second the time picker that follows;
        // clear_reminder appears only after both.
        click("ok")
        rule.waitForText(label("select_time"))
        click("ok")
        rule.waitForText(label("clear_reminder"))

        val note = saveNew()
        val ideas = runBlocking { dao.getAllFoldersForBackup() }.single { it.name == "Ideen" }
        assertEquals(
            listOf("Einkauf", "Brot holen", ideas.id, "#FFF9C4", true, true, "work", "text"),
            listOf(note.title, note.content, note.folderId, note.colorHex, note.isStarred, note.isLocked, note.tags, note.noteType)
        )
        // The pickers are accepted without choosing a time, so only a set value is checked.
        assertNotNull(note.reminderTime)
    }

    @Test fun checklistItemsAndTicksSurviveSaveAndReopen() {
        open()
        type("title_hint", "Liste")
        click("checklist")
        type("add_item", "Milch")
        icon("Add")
        type("add_item", "Eier")
        icon("Add")
        // The checkbox is found by the item text as its content description; clicking it ticks
        // Eier before saving.
        icon("Eier")

        val note = saveNew()
        assertEquals("checklist", note.noteType)
        // A checklist is stored one item per line, in the order added, with [ ] or [x] before the
        // text.
        assertEquals("[ ] Milch\n[x] Eier", note.content)
        // Opens the saved note on the view screen, then the ticks are checked there and again in
        // the editor.
        rule.runOnUiThread { rule.viewModel.openNoteForView(note) }
        rule.waitForText("Eier")
        rule.onNodeWithText("Eier").assertIsOn()
        rule.onNodeWithText("Milch").assertIsOff()
        icon("Edit")
        rule.waitForText(label("add_item"))
        rule.onNodeWithContentDescription("Eier").assertIsOn()
        rule.onNodeWithContentDescription("Milch").assertIsOff()
    }

    @Test fun editingAStoredNoteClearsItsReminder() {
        val note = open("Cloud- & Lokale Datensicherung")!!
        assertNotNull(note.reminderTime)
        icon("Edit")
        // performScrollTo comes first, because the button can lie below the visible part of the
        // editor.
        rule.onNodeWithText(label("clear_reminder")).performScrollTo().performClick()
        click("save")
        rule.await { notes().single { it.id == note.id }.reminderTime == null }
        assertEquals(note.content, notes().single { it.id == note.id }.content)
    }

    @Test fun shareSendsTheTextAndTrashMovesTheNoteAndReturns() {
        val note = open("Notizen & Aufgaben")!!
        icon("Edit")
        icon("Share")
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        // The shared text is the title, a blank line, then the content.
        assertEquals("${note.title}\n\n${note.content}", send.getStringExtra(Intent.EXTRA_TEXT))

        icon("Trash")
        rule.await { notes().single { it.id == note.id }.isInTrash }
        assertEquals(Screen.NOTES_LIST, rule.viewModel.currentScreen.value)
        assertNull(rule.viewModel.viewingNote.value)
        // Two of the three seeded notes remain outside the trash.
        assertTrue(notes().count { !it.isInTrash } == 2)
    }
}
