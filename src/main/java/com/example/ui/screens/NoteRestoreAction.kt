/*
 * Callback that restores its bound note from the trash through the view model.
 */
package com.example.ui.screens

import com.example.data.entity.NoteEntity
import com.example.ui.MainViewModel

internal class NoteRestoreAction(private val viewModel: MainViewModel, private val note: NoteEntity) : () -> Unit {
    override fun invoke() { viewModel.restoreFromTrash(note) }
}
