/*
 * Gives the app one access point to NoteDao for notes and folders. Read access is through Flow
 * streams: one per list view as properties, plus a per-folder query. Writes are suspend functions,
 * mostly one-call passthroughs. A few methods add logic: choosing insert or update by id, running
 * two DAO calls in a fixed order for folder deletion and clearing, and seeding sample data only
 * into an empty database.
 */
package com.example.data

import com.example.data.dao.NoteDao
import com.example.data.entity.FolderEntity
import com.example.data.entity.NoteEntity
import kotlinx.coroutines.flow.Flow

class NoteRepository(private val noteDao: NoteDao) {
    /**
     * These Flow properties are fetched from the DAO once, when the repository is constructed, so
     * every caller collects the same Flow instances.
     */
    val allNotes: Flow<List<NoteEntity>> = noteDao.getAllNotesFlow()
    val activeNotes: Flow<List<NoteEntity>> = noteDao.getAllActiveNotes()
    val starredNotes: Flow<List<NoteEntity>> = noteDao.getStarredNotes()
    val reminderNotes: Flow<List<NoteEntity>> = noteDao.getReminderNotes()
    val trashNotes: Flow<List<NoteEntity>> = noteDao.getTrashNotes()
    val folders: Flow<List<FolderEntity>> = noteDao.getAllFolders()

    fun getNotesByFolder(folderId: Long): Flow<List<NoteEntity>> = noteDao.getNotesByFolder(folderId)

    suspend fun getNoteById(id: Long): NoteEntity? = noteDao.getNoteById(id)

    /**
     * An id of 0 marks a note that has not been stored yet. It is inserted, and the value from
     * insertNote is returned. Any other id is updated and returned unchanged. For example, a note
     * with id 7 goes to updateNote and the method returns 7.
     */
    suspend fun insertOrUpdateNote(note: NoteEntity): Long {
        return if (note.id == 0L) {
            noteDao.insertNote(note)
        } else {
            noteDao.updateNote(note)
            note.id
        }
    }

    suspend fun moveToTrash(id: Long) {
        noteDao.moveToTrash(id)
    }

    suspend fun moveMultipleToTrash(ids: List<Long>) {
        noteDao.moveMultipleToTrash(ids)
    }

    /**
     * A null folderId is forwarded to the DAO as it is.
     */
    suspend fun assignFolderToNotes(ids: List<Long>, folderId: Long?) {
        noteDao.assignFolderToNotes(ids, folderId)
    }

    suspend fun updateStarredForNotes(ids: List<Long>, starred: Boolean) {
        noteDao.updateStarredForNotes(ids, starred)
    }

    suspend fun deleteMultiplePermanently(ids: List<Long>) {
        noteDao.deleteMultiplePermanently(ids)
    }

    suspend fun restoreFromTrash(id: Long) {
        noteDao.restoreFromTrash(id)
    }

    suspend fun deletePermanently(id: Long) {
        noteDao.deletePermanently(id)
    }

    suspend fun emptyTrash() {
        noteDao.emptyTrash()
    }

    /**
     * Callers that omit colorHex get this fixed default color.
     */
    suspend fun insertFolder(name: String, colorHex: String = "#0288D1"): Long {
        return noteDao.insertFolder(FolderEntity(name = name, colorHex = colorHex))
    }

    /**
     * The notes call runs before the folder row is deleted. These are two separate DAO calls with
     * no transaction here, so if the second one fails, the first stays applied.
     */
    suspend fun deleteFolder(folderId: Long) {
        noteDao.removeFolderFromNotes(folderId)
        noteDao.deleteFolder(folderId)
    }

    /**
     * Notes are removed before folders, in two separate calls, so a failure between them leaves
     * the folders in place.
     */
    suspend fun clearAllData() {
        noteDao.deleteAllNotes()
        noteDao.deleteAllFolders()
    }

    /**
     * Seeding runs only while both the note and the folder tables are empty, so it also runs again
     * after clearAllData, but not after every note has been deleted with the folders kept.
     */
    suspend fun seedInitialDataIfNeeded() {
        val existing = noteDao.getAllNotesForBackup()
        if (existing.isEmpty() && noteDao.getAllFoldersForBackup().isEmpty()) {
            // Seed Folders
            val f1 = noteDao.insertFolder(FolderEntity(name = "Persönlich", colorHex = "#00897B"))
            // The row ids returned by these inserts become the folderId of the seed notes below.
            // That is why the folders must be inserted first.
            val f2 = noteDao.insertFolder(FolderEntity(name = "Arbeit / Beruf", colorHex = "#00ACC1"))
            val f3 = noteDao.insertFolder(FolderEntity(name = "Ideen", colorHex = "#FB8C00"))

            // Seed Notes
            val now = System.currentTimeMillis()
            // Each seed note has equal createdAt and updatedAt values, offset from the one
            // captured time. This makes the three notes about five, three and one hour old, and
            // only the second note has a reminder.
            val seedNotes = listOf(
                NoteEntity(
                    title = "Willkommen bei notize 26",
                    content = "Diese App bietet alle professionellen Funktionen von notize 26 Pro:\n\n• Cloud-Backup & Wiederherstellung (Google Drive Integration)\n• Mehrsprachige Benutzeroberfläche (Deutsch, Türkisch, Englisch, Französisch usw.)\n• Dynamische Namensanpassung bei Sprachwechsel\n• Ordner & Farbetiketten\n• Erinnerungen & Favoriten\n• App-Sperre (4-stelliger PIN-Code)\n• Papierkorb & sichere Wiederherstellung\n• 20 Farbthemen (Türkis/Weiß als Standard)\n• Alle Pro/Premium-Funktionen uneingeschränkt freigeschaltet!",
                    folderId = f1,
                    isStarred = true,
                    colorHex = "#FFFFFF",
                    createdAt = now - 18_000_000L, // 5 hours ago
                    updatedAt = now - 18_000_000L
                ),
                NoteEntity(
                    title = "Cloud- & Lokale Datensicherung",
                    content = "Erstellen Sie regelmäßig Backups über Einstellungen > 'Backup erstellen'.\n\nDie Sicherungsdatei wird im Format notize26Backup_*.bkp und *.json gespeichert. Mit der Cloud-Synchronisation können Sie Ihre Notizen geräteübergreifend sichern und mit einem Klick wiederherstellen.",
                    folderId = f2,
                    isStarred = false,
                    colorHex = "#E0F2F1",
                    reminderTime = now + 86_400_000L, // 1 day from now
                    createdAt = now - 10_800_000L, // 3 hours ago
                    updatedAt = now - 10_800_000L
                ),
                NoteEntity(
                    title = "Notizen & Aufgaben",
                    content = "1. Wichtige Notizen mit Farbetiketten und Stern markieren\n2. Türkis/Weiß Erscheinungsbild genießen\n3. Sprachen nach Bedarf im Menü anpassen\n4. Cloud-Backup testen",
                    folderId = f3,
                    isStarred = true,
                    colorHex = "#FFF9C4",
                    createdAt = now - 3_600_000L, // 1 hour ago
                    updatedAt = now - 3_600_000L
                )
            )
            // The three notes are written in one batch call after all folders exist.
            noteDao.insertNotes(seedNotes)
        }
    }
}
