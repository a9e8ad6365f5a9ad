/*
 * Callback that toggles selection of its bound note, by id, through the view model.
 */
package com.example.ui.screens

import com.example.data.entity.NoteEntity
import com.example.ui.MainViewModel

internal class NoteSelectAction(private val viewModel: MainViewModel, private val note: NoteEntity) : () -> Unit {
    override fun invoke() { viewModel.toggleNoteSelection(note.id) }
}
