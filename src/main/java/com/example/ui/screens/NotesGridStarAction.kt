/*
 * Callback that asks the view model to toggle starring of its bound note.
 */
package com.example.ui.screens

import com.example.data.entity.NoteEntity
import com.example.ui.MainViewModel

internal class NotesGridStarAction(private val viewModel: MainViewModel, private val note: NoteEntity) : () -> Unit {
    override fun invoke() { viewModel.toggleStarred(note) }
}
