package com.example.ui.components

import androidx.compose.runtime.Composable
import com.example.data.model.Language

@Composable
fun NewFolderDialog(
    language: Language,
    onAddFolder: (String, String) -> Unit,
    onDismiss: () -> Unit
) {
}
