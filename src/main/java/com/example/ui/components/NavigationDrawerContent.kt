package com.example.ui.components

import androidx.compose.runtime.Composable
import com.example.data.entity.FolderEntity
import com.example.data.model.Language
import com.example.ui.NoteFilter

@Composable
fun NavigationDrawerContent(
    currentFilter: NoteFilter,
    selectedFolder: FolderEntity?,
    notesCount: Int,
    starredCount: Int,
    remindersCount: Int,
    trashCount: Int,
    foldersList: List<FolderEntity>,
    language: Language,
    lastSyncMillis: Long,
    isSyncing: Boolean,
    customAppName: String?,
    onSelectFilter: (NoteFilter, FolderEntity?) -> Unit,
    onOpenSettings: () -> Unit,
    onPerformSync: () -> Unit,
    onRequestAddFolder: () -> Unit
) {
}
