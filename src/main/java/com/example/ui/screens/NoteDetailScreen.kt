package com.example.ui.screens

import androidx.compose.runtime.Composable
import com.example.data.entity.FolderEntity
import com.example.data.entity.NoteEntity
import com.example.data.model.Language
import com.example.ui.MainViewModel

@Composable
fun NoteDetailScreen(viewModel: MainViewModel, note: NoteEntity, foldersList: List<FolderEntity>, language: Language) {
}
