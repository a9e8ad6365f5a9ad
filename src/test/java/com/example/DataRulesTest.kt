/*
 * Reads the note DAO directly while MainActivity runs, to check the first-run seed, a backup round
 * trip after all data is cleared, deleting a folder while keeping its notes, and trashing a note
 * and restoring it. Every test first waits until the three seeded notes are stored, because they
 * may not be there yet when the activity starts.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.data.AppDatabase
import com.example.data.entity.NoteEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data rules that the jobs rest on, through the view model that MainActivity holds. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @get:Rule(order = 0) val reset = ResetAppData()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use asks for the database of the running activity; an initializer would
     * run when the test class is built, before the rule has launched it.
     */
    private val dao get() = AppDatabase.getDatabase(rule.activity).noteDao()

    private fun notes(): List<NoteEntity> = runBlocking { dao.getAllNotesForBackup() }

    private fun seeded(): List<NoteEntity> {
        rule.await { notes().size == 3 }
        return notes()
    }

    @Test fun firstRunSeedsThreeFoldersAndThreeNotesInThem() {
        val notes = seeded()
        val folders = runBlocking { dao.getAllFoldersForBackup() }
        assertEquals(3, folders.size)
        assertEquals(folders.map { it.id }.toSet(), notes.map { it.folderId }.toSet())
    }

    @Test fun restoringABackupBringsNotesAndFoldersBack() {
        seeded()
        val vm = rule.viewModel
        val backup = runBlocking { vm.backupRepository.createBackup()!! }
        assertEquals(3, backup.noteCount)
        runBlocking { vm.noteRepository.clearAllData() }
        // -1 shows that the callback has not run yet, because 0 is a valid restored count.
        var restored = -1
        vm.restoreBackup(backup.backupJson) { restored = it }
        rule.await { restored >= 0 }
        assertEquals(3, restored)
        assertEquals(3, notes().size)
        assertEquals(3, runBlocking { dao.getAllFoldersForBackup() }.size)
        assertTrue(vm.syncMessage.value!!.endsWith("(3)"))
    }

    @Test fun deletingAFolderKeepsItsNotes() {
        val note = seeded().first()
        // The !! holds for seeded notes: the first test requires the notes' folder ids to equal
        // the set of folder ids, so no seeded note has a null folder.
        rule.viewModel.deleteFolder(note.folderId!!)
        rule.await { runBlocking { dao.getAllFoldersForBackup() }.size == 2 }
        assertEquals(3, notes().size)
        assertNull(notes().first { it.id == note.id }.folderId)
    }

    @Test fun movingToTheTrashAndBack() {
        val note = seeded().first()
        val vm = rule.viewModel
        vm.moveToTrash(note)
        rule.await { notes().first { it.id == note.id }.isInTrash }
        vm.restoreFromTrash(note)
        rule.await { !notes().first { it.id == note.id }.isInTrash }
    }
}
