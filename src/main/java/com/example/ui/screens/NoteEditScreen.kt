package com.example.ui.screens

import androidx.compose.runtime.Composable
import com.example.data.entity.NoteEntity
import com.example.ui.MainViewModel

@Composable
fun NoteEditScreen(viewModel: MainViewModel, noteToEdit: NoteEntity?) {
}
