/*
 * Declares every Room query the app runs on notes and folders. Listing queries return Flows that
 * emit again whenever the tables change. One-shot reads and all writes are suspend functions.
 * Trash is only a flag: moving to and restoring from trash flip isInTrash, and only the DELETE
 * queries remove rows. Backup reads take whole tables, and the REPLACE inserts write them back.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.entity.FolderEntity
import com.example.data.entity.NoteEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface NoteDao {
    /**
     * Includes trashed notes, unlike the filtered lists below.
     */
    @Query("SELECT * FROM notes ORDER BY updatedAt DESC")
    fun getAllNotesFlow(): Flow<List<NoteEntity>>

    @Query("SELECT * FROM notes WHERE isInTrash = 0 ORDER BY updatedAt DESC")
    fun getAllActiveNotes(): Flow<List<NoteEntity>>

    @Query("SELECT * FROM notes WHERE isInTrash = 0 AND isStarred = 1 ORDER BY updatedAt DESC")
    fun getStarredNotes(): Flow<List<NoteEntity>>

    /**
     * Sorted by reminder time ascending, so the soonest reminder comes first. Notes without a
     * reminder are left out.
     */
    @Query("SELECT * FROM notes WHERE isInTrash = 0 AND reminderTime IS NOT NULL ORDER BY reminderTime")
    fun getReminderNotes(): Flow<List<NoteEntity>>

    @Query("SELECT * FROM notes WHERE isInTrash = 1 ORDER BY updatedAt DESC")
    fun getTrashNotes(): Flow<List<NoteEntity>>

    /**
     * A null folderId never matches this equality, so unfiled notes appear only in the lists that
     * do not filter by folder.
     */
    @Query("SELECT * FROM notes WHERE isInTrash = 0 AND folderId = :folderId ORDER BY updatedAt DESC")
    fun getNotesByFolder(folderId: Long): Flow<List<NoteEntity>>

    @Query("SELECT * FROM notes WHERE id = :id")
    suspend fun getNoteById(id: Long): NoteEntity?

    @Query("SELECT * FROM notes")
    suspend fun getAllNotesForBackup(): List<NoteEntity>

    /**
     * Returns the new row id. An entity id of 0 lets Room generate it.
     */
    @Insert
    suspend fun insertNote(note: NoteEntity): Long

    /** A note with the id of a stored one replaces it, so a restore writes the backup's notes back. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNotes(notes: List<NoteEntity>)

    @Update
    suspend fun updateNote(note: NoteEntity)

    @Query("UPDATE notes SET isInTrash = 1 WHERE id = :id")
    suspend fun moveToTrash(id: Long)

    /**
     * An empty id list matches no rows.
     */
    @Query("UPDATE notes SET isInTrash = 1 WHERE id IN (:ids)")
    suspend fun moveMultipleToTrash(ids: List<Long>)

    @Query("UPDATE notes SET isInTrash = 0 WHERE id = :id")
    suspend fun restoreFromTrash(id: Long)

    @Query("UPDATE notes SET folderId = :folderId WHERE id IN (:ids)")
    suspend fun assignFolderToNotes(ids: List<Long>, folderId: Long?)

    @Query("UPDATE notes SET isStarred = :starred WHERE id IN (:ids)")
    suspend fun updateStarredForNotes(ids: List<Long>, starred: Boolean)

    @Query("DELETE FROM notes WHERE id = :id")
    suspend fun deletePermanently(id: Long)

    @Query("DELETE FROM notes WHERE id IN (:ids)")
    suspend fun deleteMultiplePermanently(ids: List<Long>)

    @Query("DELETE FROM notes WHERE isInTrash = 1")
    suspend fun emptyTrash()

    @Query("DELETE FROM notes")
    suspend fun deleteAllNotes()

    @Query("SELECT * FROM folders ORDER BY createdAt")
    fun getAllFolders(): Flow<List<FolderEntity>>

    @Query("SELECT * FROM folders")
    suspend fun getAllFoldersForBackup(): List<FolderEntity>

    @Insert
    suspend fun insertFolder(folder: FolderEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFolders(folders: List<FolderEntity>)

    /**
     * Clears the folder from its notes. Running deleteFolder after it means no note keeps the id
     * of a removed folder.
     */
    @Query("UPDATE notes SET folderId = NULL WHERE folderId = :folderId")
    suspend fun removeFolderFromNotes(folderId: Long)

    @Query("DELETE FROM folders WHERE id = :folderId")
    suspend fun deleteFolder(folderId: Long)

    @Query("DELETE FROM folders")
    suspend fun deleteAllFolders()
}
