/*
 * Bundles notes and folders with a version string, an epoch-millisecond creation time and an app
 * label into one backup payload.
 */
package com.example.data.model

import com.example.data.entity.FolderEntity
import com.example.data.entity.NoteEntity

data class BackupDataPayload(
    val version: String = "2.2.0",
    val timestamp: Long = System.currentTimeMillis(),
    val app: String = "notize 26 Pro",
    val notes: List<NoteEntity>,
    val folders: List<FolderEntity>
)
