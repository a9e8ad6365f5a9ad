/*
 * Drives the notes list of MainActivity against the three seeded notes: display settings, search,
 * sorting, date and tag filters, starring and opening, the note lock, selection mode, the trash
 * and the More menu. Tests change state through the view model, its preferences manager or
 * repository writes in save, then wait until displayedNotes, the stored rows or the screen follow.
 * titles reads the view model's filtered and sorted list, while shown and the node queries read
 * what Compose shows, so one check can cover both.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import com.example.data.AppDatabase
import com.example.data.FontSize
import com.example.data.entity.NoteEntity
import com.example.ui.DateRangeFilter
import com.example.ui.NoteFilter
import com.example.ui.Screen
import com.example.ui.SortOption
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val WELCOME = "Willkommen bei notize 26"
private const val CLOUD = "Cloud- & Lokale Datensicherung"
private const val TASKS = "Notizen & Aufgaben"

// Tall enough for the three seeded notes (see DrawerTest for why not wider).
@RunWith(RobolectricTestRunner::class)
class NotesListTest {
    @get:Rule(order = 0) val reset = ResetAppData()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = rule.viewModel
    private val dao get() = AppDatabase.getDatabase(rule.activity).noteDao()
    private fun notes() = runBlocking { dao.getAllNotesForBackup() }
    private fun note(title: String) = notes().first { it.title == title }
    private fun titles() = vm.displayedNotes.value.map { it.title }
    /**
     * Writes through the repository on the test thread with runBlocking. A copy of a stored note
     * updates that note, while a new NoteEntity adds one; the search test expects four notes after
     * such a save.
     */
    private fun save(vararg notes: NoteEntity) = runBlocking { notes.forEach { vm.noteRepository.insertOrUpdateNote(it) } }
    /**
     * The list counts as ready once displayedNotes holds the three seeded notes.
     */
    private fun start() = rule.await { titles().size == 3 }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun clickIcon(description: String) = rule.onNodeWithContentDescription(description).performClick()
    private fun longPress(title: String) = rule.onNodeWithText(title).performTouchInput { longClick() }
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun selected(n: Int) = rule.waitForText("$n ${label("selected_count")}")

    /**
     * Asks the text node for its layout through the GetTextLayoutResult action and returns the sp
     * size of the style it was laid out with. The unmerged tree lets the action reach the Text
     * node itself rather than a merged parent.
     */
    private fun fontSizeOf(text: String): Float {
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text, substring = true, useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.first().layoutInput.style.fontSize.value
    }

    @Test fun listFollowsTheListOptionsFontSizeAndGridSetting() {
        start()
        val prefs = vm.preferencesManager
        val text = "1. Wichtige Notizen"
        // Formats updatedAt with the pattern and default locale the list is expected to use, so
        // the strings match.
        val date = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(note(TASKS).updatedAt))
        val inList = hasAnyAncestor(hasTestTag("notes_list"))
        rule.waitForNode(hasText("Ideen") and inList)
        rule.waitForNode(hasText(date) and inList)
        assertEquals(FontSize.NORMAL.textSp.toFloat(), fontSizeOf(text))
        prefs.setFontSize(FontSize.HUGE)
        rule.await { fontSizeOf(text) == FontSize.HUGE.textSp.toFloat() }

        // Hiding text and folder removes the content line and the folder name from the items, and
        // fab = false removes the new-note button.
        prefs.setListOptions(date = true, title = true, text = false, folder = false, fab = false)
        fun listShows(text: String) = rule.onAllNodes(hasText(text) and inList).fetchSemanticsNodes().isNotEmpty()
        rule.await { !shown(text) && !listShows("Ideen") }
        rule.onNodeWithContentDescription(label("new_note")).assertDoesNotExist()
        prefs.setListOptions(date = false, title = false, text = false, folder = false, fab = true)
        rule.await { !listShows(TASKS) && !listShows(date) }
        clickIcon(label("new_note"))
        rule.await { vm.currentScreen.value == Screen.NOTE_EDIT }
        assertEquals(0L, vm.editingNote.value?.id)

        vm.navigateTo(Screen.NOTES_LIST)
        prefs.setGridView(true)
        rule.waitForNode(hasTestTag("notes_grid"))
    }

    @Test fun searchMatchesTitleTextAndTagsAndCloseClearsIt() {
        start()
        save(NoteEntity(title = "Reise", tags = "urlaub"))
        clickIcon("Search")
        // Queries match as substrings and regardless of case: aufgaben finds a title, BACKUPS a
        // note's text and urla a tag.
        mapOf("aufgaben" to listOf(TASKS), "BACKUPS" to listOf(CLOUD), "urla" to listOf("Reise")).forEach { (query, expected) ->
            rule.onNode(hasSetTextAction()).performTextReplacement(query)
            rule.await { titles() == expected && !shown(WELCOME) }
        }
        clickIcon("Close Search")
        rule.await { titles().size == 4 && shown(WELCOME) }
        assertEquals("", vm.searchQuery.value)
    }

    @Test fun everySortOptionOrdersTheNotes() {
        start()
        // Gives WELCOME a colour of its own, so the COLOR order differs from both the title orders
        // and the date orders.
        save(note(WELCOME).copy(colorHex = "#F0F0F0"))
        mapOf(
            SortOption.MODIFIED_ASC to listOf(WELCOME, CLOUD, TASKS),
            SortOption.TITLE_ASC to listOf(CLOUD, TASKS, WELCOME),
            SortOption.TITLE_DESC to listOf(WELCOME, TASKS, CLOUD),
            SortOption.COLOR to listOf(CLOUD, WELCOME, TASKS),
            SortOption.MODIFIED_DESC to listOf(TASKS, CLOUD, WELCOME)
        ).forEach { (option, order) ->
            clickIcon("Sort")
            // The menu label key is sort_ plus the lowercased enum name, e.g. MODIFIED_ASC gives
            // sort_modified_asc.
            click(label("sort_" + option.name.lowercase()))
            rule.await { titles() == order }
        }
    }

    @Test fun everyDateFilterKeepsItsWindowAndTheTagFilterItsTag() {
        start()
        // Trashes every seeded note, so only the notes saved below are counted.
        vm.selectAll(vm.displayedNotes.value.map { it.id })
        vm.batchMoveToTrash()
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Five notes updated 0, 2, 10, 100 and 400 days before now, each tagged with its own tag
        // plus the shared tag all.
        save(*listOf(0L, 2, 10, 100, 400).map { NoteEntity(title = "D$it", tags = "d$it, all", updatedAt = now - it * day) }.toTypedArray())
        var current = DateRangeFilter.ALL
        // The expected count grows by one note with each wider window, and ALL holds all five.
        listOf(DateRangeFilter.TODAY to 1, DateRangeFilter.LAST_7_DAYS to 2, DateRangeFilter.LAST_30_DAYS to 3,
            DateRangeFilter.THIS_YEAR to 4, DateRangeFilter.ALL to 5).forEach { (range, n) ->
            click(label("filter_" + current.name.lowercase()))
            click(label("filter_" + range.name.lowercase()))
            current = range
            rule.await { titles().size == n }
        }
        // Tag chips show a leading #; picking one keeps only the notes with that tag, and all_tags
        // drops the tag filter again.
        click("#d10")
        rule.await { titles() == listOf("D10") }
        click(label("all_tags"))
        rule.await { titles().size == 5 }

        // Today starts at local midnight, also where the time zone is not UTC.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"))
        try {
            // Today's local midnight, taken from Calendar so it uses the zone just set.
            val midnight = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // One minute on either side of midnight, so today must hold only the later note
            // besides D0.
            save(NoteEntity(title = "Vor Mitternacht", updatedAt = midnight - 60_000), NoteEntity(title = "Nach Mitternacht", updatedAt = midnight + 60_000))
            click(label("filter_all")); click(label("filter_today"))
            rule.await { titles().toSet() == setOf("D0", "Nach Mitternacht") }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test fun starTogglesAndATapOpensTheNote() {
        start()
        // Restricting the star icon to nodes under the CLOUD text picks that item's star.
        rule.onNode(hasContentDescription(label("starred")) and hasAnyAncestor(hasText(CLOUD))).performClick()
        rule.await { note(CLOUD).isStarred }
        click(WELCOME)
        rule.await { vm.currentScreen.value == Screen.NOTE_DETAIL }
        assertEquals(WELCOME, vm.viewingNote.value?.title)
    }

    @Test fun aLockedNoteOpensOnlyWithTheAppPin() {
        start()
        vm.preferencesManager.setAppLock(true, "1234")
        // The PIN comes from the app lock setting, not from the note; marking the note locked
        // makes the list show note_locked.
        save(note(TASKS).copy(isLocked = true))
        rule.waitForText(label("note_locked"))
        click(TASKS)
        rule.waitForText(label("enter_pin"))
        rule.onNode(hasSetTextAction()).performTextInput("0000")
        click(label("ok"))
        rule.waitForText(label("wrong_pin"))
        assertEquals(Screen.NOTES_LIST, vm.currentScreen.value)
        rule.onNode(hasSetTextAction()).performTextReplacement("1234")
        click(label("ok"))
        rule.await { vm.currentScreen.value == Screen.NOTE_DETAIL }
        assertEquals(TASKS, vm.viewingNote.value?.title)
    }

    @Test fun selectionModeActsOnTheSelectedNotes() {
        start()
        // A long press starts selection with that note; after that, a plain tap adds a note to the
        // selection instead of opening it.
        longPress(WELCOME); selected(1)
        click(CLOUD); selected(2)
        clickIcon(label("select_all")); selected(3)
        clickIcon(label("deselect_all"))
        rule.await { vm.selectedNoteIds.value.isEmpty() }

        longPress(CLOUD); clickIcon("Star all")
        rule.await { note(CLOUD).isStarred && vm.selectedNoteIds.value.isEmpty() }
        longPress(CLOUD); clickIcon(label("assign_folder")); click(label("no_folder"))
        rule.await { note(CLOUD).folderId == null }
        longPress(CLOUD); clickIcon("Cancel selection")
        rule.await { vm.selectedNoteIds.value.isEmpty() }
        longPress(CLOUD); clickIcon(label("move_to_trash"))
        rule.await { note(CLOUD).isInTrash }

        // Permanent delete is reached from the trash filter with the same long press.
        vm.setFilter(NoteFilter.TRASH)
        rule.waitForText(CLOUD)
        longPress(CLOUD); clickIcon(label("delete"))
        rule.await { notes().none { it.title == CLOUD } }
    }

    @Test fun trashRestoresDeletesAndEmptiesAfterConfirmAndEachFilterHasItsEmptyText() {
        start()
        val folder = runBlocking { dao.getAllFoldersForBackup() }.first()
        // Trashing all three notes leaves every filter empty, so each one shows its own empty
        // text.
        vm.selectAll(vm.displayedNotes.value.map { it.id })
        vm.batchMoveToTrash()
        mapOf(NoteFilter.ALL to "empty_notes", NoteFilter.STARRED to "empty_starred",
            NoteFilter.REMINDERS to "empty_reminders", NoteFilter.FOLDER to "empty_folder").forEach { (filter, key) ->
            vm.setFilter(filter, folder.takeIf { filter == NoteFilter.FOLDER })
            rule.waitForText(label(key))
        }
        vm.setFilter(NoteFilter.TRASH)
        rule.waitForText(WELCOME)
        rule.onNodeWithContentDescription(label("new_note")).assertDoesNotExist()
        rule.onNode(hasContentDescription("Restore") and hasAnyAncestor(hasText(WELCOME))).performClick()
        rule.await { !note(WELCOME).isInTrash }
        rule.onNode(hasContentDescription("Delete") and hasAnyAncestor(hasText(CLOUD))).performClick()
        rule.await { notes().none { it.title == CLOUD } }
        // Emptying the trash asks for confirmation; only after Delete are the trashed notes
        // removed, which leaves the restored WELCOME as the only note.
        clickIcon("More"); click(label("empty_trash_action"))
        rule.waitForText(label("empty_trash_confirm"))
        click(label("delete"))
        rule.waitForText(label("empty_trash"))
        assertEquals(listOf(WELCOME), notes().map { it.title })
    }

    @Test fun moreMenuSyncsRestoresOpensSettingsAndDeletesTheShownFolder() {
        start()
        clickIcon("More"); click(label("sync_now"))
        rule.await { vm.isSyncing.value }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.await { !vm.isSyncing.value }
        clickIcon("More"); click(label("restore_cloud"))
        rule.await { vm.isSyncing.value }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.await { !vm.isSyncing.value }
        clickIcon("More")
        // The settings label is matched only inside the popup menu, in case the same text appears
        // elsewhere on screen.
        rule.onNode(hasText(label("settings")) and hasAnyAncestor(isPopup())).performClick()
        rule.await { vm.currentScreen.value == Screen.SETTINGS }

        val folder = runBlocking { dao.getAllFoldersForBackup() }.first { it.name == "Ideen" }
        vm.setFilter(NoteFilter.FOLDER, folder)
        rule.waitForText(TASKS)
        // In a folder view the More menu offers to delete that folder under delete plus the folder
        // name. Afterwards the filter falls back to ALL and the folder's note is left with no
        // folder id.
        clickIcon("More"); click("${label("delete")}: Ideen")
        rule.await { vm.currentFilter.value == NoteFilter.ALL }
        assertNull(note(TASKS).folderId)
    }
}
