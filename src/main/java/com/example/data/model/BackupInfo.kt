/*
 * Holds display-ready details of one backup, with its counts and raw JSON text.
 */
package com.example.data.model

data class BackupInfo(
    val creationDate: String,
    val filename: String,
    val fileSizeFormatted: String,
    val storageLocation: String,
    val noteCount: Int,
    val folderCount: Int,
    val backupJson: String
)
