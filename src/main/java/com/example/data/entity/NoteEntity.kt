package com.example.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * tags holds comma-separated tags; content holds a checklist's items when noteType is "checklist".
 */
@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String = "",
    val content: String = "",
    val folderId: Long? = null,
    val isStarred: Boolean = false,
    val isPinned: Boolean = false,
    val isLocked: Boolean = false,
    val colorHex: String = "#FFFFFF",
    val reminderTime: Long? = null,
    val isInTrash: Boolean = false,
    val tags: String = "",
    val noteType: String = "text",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
