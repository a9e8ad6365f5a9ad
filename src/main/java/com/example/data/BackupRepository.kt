/*
 * Turns every note and folder from the DAO into one JSON document, writes it into a backups
 * directory under the app's private files directory, and reads such documents back into the
 * database. createBackup builds the JSON and writes the timestamped files. In cloud mode it also
 * writes two sync files with fixed names, which restoreFromCloud reads later. restoreBackup
 * accepts this layout and loosely related ones by trying alternative key names in a fixed order.
 * listBackupFiles and getAvailableBackups scan the same directory but leave out the sync files, so
 * the directory and sync file names must stay the same in every method.
 */
package com.example.data

import android.content.Context
import com.example.data.dao.NoteDao
import com.example.data.entity.FolderEntity
import com.example.data.entity.NoteEntity
import com.example.data.model.BackupFormat
import com.example.data.model.BackupInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state of its own: the preferences supply the default format and store the last sync
 * time, and the DAO supplies and receives the rows.
 */
class BackupRepository(
    private val context: Context,
    private val noteDao: NoteDao,
    private val preferencesManager: PreferencesManager
) {

    suspend fun createBackup(
        isCloud: Boolean = false,
        overrideFormat: BackupFormat? = null
    ): BackupInfo? = withContext(Dispatchers.IO) {
        // An explicit override wins over the stored preference, and the format is read once, so a
        // whole call uses one format.
        val format = overrideFormat ?: preferencesManager.backupFormat.value

        val notes = noteDao.getAllNotesForBackup()
        val folders = noteDao.getAllFoldersForBackup()

        // This single timestamp feeds the JSON field, the file name, the UI date and the sync
        // timestamp, so all four agree.
        val now = System.currentTimeMillis()
        val root = JSONObject().apply {
            put("app", "notize 26")
            put("version", "2.2.0")
            put("timestamp", now)
            put("isCloud", isCloud)
            put("format", format.name)

            // Folders array
            val foldersArray = JSONArray()
            folders.forEach { folder ->
                val folderObj = JSONObject().apply {
                    put("id", folder.id)
                    put("name", folder.name)
                    put("colorHex", folder.colorHex)
                    put("createdAt", folder.createdAt)
                }
                foldersArray.put(folderObj)
            }
            put("folders", foldersArray)

            // Notes array
            val notesArray = JSONArray()
            notes.forEach { note ->
                val noteObj = JSONObject().apply {
                    put("id", note.id)
                    put("title", note.title)
                    put("content", note.content)
                    // A null folderId or reminderTime is left out rather than written as JSON
                    // null; restoreBackup reads a missing key back as null.
                    note.folderId?.let { put("folderId", it) }
                    put("isStarred", note.isStarred)
                    put("isPinned", note.isPinned)
                    put("isLocked", note.isLocked)
                    put("colorHex", note.colorHex)
                    note.reminderTime?.let { put("reminderTime", it) }
                    put("isInTrash", note.isInTrash)
                    put("tags", note.tags)
                    put("noteType", note.noteType)
                    put("createdAt", note.createdAt)
                    // The entity's updatedAt is stored under the key modifiedAt, which is the
                    // first key restoreBackup checks when it fills updatedAt.
                    put("modifiedAt", note.updatedAt)
                }
                notesArray.put(noteObj)
            }
            put("notes", notesArray)
        }

        val jsonString = root.toString(2) // Pretty print
        // The size is counted in UTF-8 bytes of the indented text, which is the same text the
        // files receive below.
        val sizeBytes = jsonString.toByteArray(Charsets.UTF_8).size

        // Date formats for the backup file name and the UI
        val sdfForFile = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault())
        val sdfForUi = SimpleDateFormat("d. MMMM yyyy, HH:mm", Locale.getDefault())
        val uiCreationDate = sdfForUi.format(Date(now))

        // The name has minute resolution: backups made at 14:05:10 and 14:05:50 on the same day
        // get the same name, and the later one overwrites the earlier.
        val baseName = "MeineNotizen26Backup_${sdfForFile.format(Date(now))}"

        val fileDescription = when (format) {
            BackupFormat.JSON -> "$baseName.json"
            BackupFormat.BKP -> "$baseName.bkp"
            // For BOTH this is a display string that joins the two extensions, not the name of a
            // real file.
            BackupFormat.BOTH -> "$baseName.json & .bkp"
        }

        val humanReadableSize = if (sizeBytes < 1024) {
            "$sizeBytes B"
        } else {
            // 1023 bytes stays as "1023 B", while 1536 bytes gives 1536 / 1024.0 = 1.5, shown as
            // "1,5 kB" because the German locale uses a decimal comma.
            String.format(Locale.GERMANY, "%.1f kB", sizeBytes / 1024.0)
        }

        val locationPath = if (isCloud) {
            "Google Drive > Meine-Notizen 26 > Cloud Backup ($format)"
        } else {
            "Interner Speicher > Download > ALLE BACKUPS ($format)"
        }

        // Save backup files locally
        try {
            // A write failure anywhere in this block returns null: no backup is reported.
            val backupDir = File(context.filesDir, "backups")
            if (!backupDir.exists()) {
                backupDir.mkdirs()
            }

            // BOTH passes this check and the next one, so the same text is written twice, under
            // .json and under .bkp.
            if (format == BackupFormat.JSON || format == BackupFormat.BOTH) {
                val file = File(backupDir, "$baseName.json")
                file.writeText(jsonString)
            }

            if (format == BackupFormat.BKP || format == BackupFormat.BOTH) {
                val file = File(backupDir, "$baseName.bkp")
                file.writeText(jsonString)
            }

            if (isCloud) {
                // Write to special cloud sync storage as well
                val cloudFile = File(backupDir, "cloud_sync_backup.json")
                cloudFile.writeText(jsonString)
                
                val cloudFileBkp = File(backupDir, "cloud_sync_backup.bkp")
                cloudFileBkp.writeText(jsonString)

                // The sync time is stored only after every write above has succeeded.
                preferencesManager.updateLastSyncTimestamp(now)
            }
        } catch (e: Exception) {
            // This also covers a failed mkdirs, because the writeText that follows then throws.
            return@withContext null
        }

        BackupInfo(
            creationDate = uiCreationDate,
            filename = fileDescription,
            fileSizeFormatted = humanReadableSize,
            storageLocation = locationPath,
            noteCount = notes.size,
            folderCount = folders.size,
            backupJson = jsonString
        )
    }

    /**
     * Returns how many notes were handed to the DAO. It returns 0 for blank input, for text that
     * is neither a JSON array nor a JSON object, and for any parse or insert exception.
     */
    suspend fun restoreBackup(backupJson: String): Int = withContext(Dispatchers.IO) {
        val content = backupJson.trim()
        if (content.isEmpty()) return@withContext 0

        var notesArray: JSONArray? = null
        var foldersArray: JSONArray? = null

        try {
            // A top-level array is read as notes only. For an object, optJSONArray returns null
            // when a key is missing or is not an array, so the first matching key in each chain
            // wins. A "data" array is taken before the "notes" or "items" array inside a "data"
            // object.
            if (content.startsWith("[")) {
                // Array format is directly treated as notes list
                notesArray = JSONArray(content)
            } else if (content.startsWith("{")) {
                // Object format
                val rootObj = JSONObject(content)
                
                // Folders variations
                foldersArray = rootObj.optJSONArray("folders") ?: 
                              rootObj.optJSONArray("categories") ?: 
                              rootObj.optJSONArray("klasorler") ?: 
                              rootObj.optJSONArray("ordner")

                // Notes variations
                notesArray = rootObj.optJSONArray("notes") ?: 
                           rootObj.optJSONArray("items") ?: 
                           rootObj.optJSONArray("notlar") ?: 
                           rootObj.optJSONArray("notizen") ?: 
                           rootObj.optJSONArray("data") ?:
                           rootObj.optJSONObject("data")?.optJSONArray("notes") ?: 
                           rootObj.optJSONObject("data")?.optJSONArray("items")
            }

            // Prepare lists to insert
            val foldersToInsert = mutableListOf<FolderEntity>()
            foldersArray?.let { fArr ->
                for (i in 0 until fArr.length()) {
                    // Entries that are not objects are skipped silently, without stopping the
                    // loop.
                    val fObj = fArr.optJSONObject(i) ?: continue
                    // The name falls back from name to title to category, and the colour from
                    // colorHex to color. A default is used only when the last key of a chain is
                    // absent.
                    foldersToInsert.add(
                        FolderEntity(
                            id = fObj.optLong("id", 0L),
                            name = fObj.optString("name").ifEmpty { fObj.optString("title").ifEmpty { fObj.optString("category", "Ordner") } },
                            colorHex = fObj.optString("colorHex").ifEmpty { fObj.optString("color", "#00897B") },
                            createdAt = fObj.optLong("createdAt", System.currentTimeMillis())
                        )
                    )
                }
            }

            if (foldersToInsert.isNotEmpty()) {
                // Folders are inserted before any note is parsed. If a later step throws, the
                // method returns 0 even though this insert has already run.
                noteDao.insertFolders(foldersToInsert)
            }

            val notesToInsert = mutableListOf<NoteEntity>()
            notesArray?.let { nArr ->
                for (i in 0 until nArr.length()) {
                    // The title and body take the first non-empty value from their chain of
                    // alternative keys. A note whose title and body are both blank is dropped and
                    // does not count toward the result.
                    val nObj = nArr.optJSONObject(i) ?: continue

                    // Accept multiple different key names for title
                    val title = nObj.optString("title").ifEmpty {
                        nObj.optString("heading").ifEmpty {
                            nObj.optString("header").ifEmpty {
                                nObj.optString("subject").ifEmpty {
                                    nObj.optString("name").ifEmpty {
                                        nObj.optString("baslik").ifEmpty {
                                            nObj.optString("titel", "")
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Accept multiple different key names for body
                    val body = nObj.optString("content").ifEmpty {
                        nObj.optString("text").ifEmpty {
                            nObj.optString("body").ifEmpty {
                                nObj.optString("note").ifEmpty {
                                    nObj.optString("icerik").ifEmpty {
                                        nObj.optString("inhalt").ifEmpty {
                                            nObj.optString("description", "")
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Skip completely empty notes
                    if (title.isBlank() && body.isBlank()) continue

                    // Handle folder assignment variations
                    val folderIdVal: Long? = if (nObj.has("folderId")) nObj.optLong("folderId") 
                                           else if (nObj.has("folder_id")) nObj.optLong("folder_id") 
                                           else null

                    // Handle flags with alternative naming
                    val isStarred = nObj.optBoolean("isStarred", false) || nObj.optBoolean("starred", false) || nObj.optBoolean("favorite", false) || nObj.optBoolean("fav", false)
                    // The alternatives are combined with OR, so pinned = true sets the flag even
                    // when isPinned is false.
                    val isPinned = nObj.optBoolean("isPinned", false) || nObj.optBoolean("pinned", false)
                    val isLocked = nObj.optBoolean("isLocked", false) || nObj.optBoolean("locked", false)
                    
                    // "#FFFFFF" is used only when color_hex is missing. An empty color_hex value
                    // yields an empty colour.
                    val colorHex = nObj.optString("colorHex").ifEmpty { nObj.optString("color").ifEmpty { nObj.optString("color_hex", "#FFFFFF") } }
                    
                    // A key that is present but holds null or a non-number gives 0 rather than
                    // null here. The same holds for the folder id above.
                    val reminderTimeValue: Long? = if (nObj.has("reminderTime")) nObj.optLong("reminderTime") 
                                                  else if (nObj.has("reminder_time")) nObj.optLong("reminder_time") 
                                                  else null

                    // A JSON array such as ["work","home"] becomes "work,home". A plain string is
                    // kept as it is, and a missing key gives an empty string.
                    val tagsSerialized = nObj.optJSONArray("tags")?.let { arr ->
                        List(arr.length()) { j -> arr.optString(j) }.joinToString(",")
                    } ?: nObj.optString("tags")

                    // The current time is read once per note and is used only when none of the
                    // three creation keys exists.
                    val creationTs = System.currentTimeMillis()
                    val createdAtVal = if (nObj.has("createdAt")) nObj.optLong("createdAt") else if (nObj.has("created_at")) nObj.optLong("created_at") else if (nObj.has("timestamp")) nObj.optLong("timestamp") else creationTs
                    // When there is no modification key, the note counts as unmodified since it
                    // was created.
                    val modifiedAtVal = if (nObj.has("modifiedAt")) nObj.optLong("modifiedAt") else if (nObj.has("modified_at")) nObj.optLong("modified_at") else createdAtVal

                    // The id comes from the backup, or is 0 when none is given.
                    notesToInsert.add(
                        NoteEntity(
                            id = nObj.optLong("id", 0L),
                            title = title,
                            content = body,
                            folderId = folderIdVal,
                            isStarred = isStarred,
                            isPinned = isPinned,
                            isLocked = isLocked,
                            colorHex = colorHex,
                            reminderTime = reminderTimeValue,
                            isInTrash = nObj.optBoolean("isInTrash", false),
                            tags = tagsSerialized,
                            noteType = nObj.optString("noteType", "text"),
                            createdAt = createdAtVal,
                            updatedAt = modifiedAtVal
                        )
                    )
                }
            }

            if (notesToInsert.isNotEmpty()) {
                noteDao.insertNotes(notesToInsert)
            }

            // This is the size of the prepared list. It is reached only when the inserts have not
            // thrown.
            return@withContext notesToInsert.size
        } catch (e: Exception) {
            return@withContext 0
        }
    }

    /**
     * Restores from the sync file if one exists. If none exists, it writes the sync files and
     * restores nothing.
     */
    suspend fun restoreFromCloud(): Int = withContext(Dispatchers.IO) {
        val backupDir = File(context.filesDir, "backups")
        val cloudFileJson = File(backupDir, "cloud_sync_backup.json")
        val cloudFileBkp = File(backupDir, "cloud_sync_backup.bkp")

        val fileToRead = when {
            // When both sync files exist, the .json file is read and the .bkp file is ignored.
            cloudFileJson.exists() -> cloudFileJson
            cloudFileBkp.exists() -> cloudFileBkp
            else -> null
        }

        if (fileToRead != null) {
            val content = fileToRead.readText()
            val result = restoreBackup(content)
            // The sync time is updated even when restoreBackup returned 0, for example after a
            // parse error.
            preferencesManager.updateLastSyncTimestamp()
            return@withContext result
        } else {
            // If no cloud sync file exists yet, create one
            createBackup(isCloud = true, overrideFormat = BackupFormat.BOTH)
            return@withContext 0
        }
    }

    /**
     * This function is not suspending, so the directory scan runs on the caller's thread.
     * getAvailableBackups moves it to the IO dispatcher.
     */
    fun listBackupFiles(): List<File> {
        val backupDir = File(context.filesDir, "backups")
        if (!backupDir.exists()) return emptyList()

        // listFiles returns null when the directory cannot be read, which becomes an empty list.
        // Matching on extensions ignores case, and results are sorted newest first by modification
        // time.
        return backupDir.listFiles()?.filter { 
            !it.name.startsWith("cloud_sync_backup") && 
            (it.extension.equals("json", ignoreCase = true) || it.extension.equals("bkp", ignoreCase = true))
        }?.sortedByDescending { it.lastModified() } ?: emptyList()
    }

    /**
     * Returns only bare file names, so a caller must rebuild the path under the backups directory
     * to open a file.
     */
    suspend fun getAvailableBackups(): List<String> = withContext(Dispatchers.IO) {
        listBackupFiles().map { it.name }
    }
}
