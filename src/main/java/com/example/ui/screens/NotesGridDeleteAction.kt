/*
 * Callback that permanently deletes its bound note through the view model when invoked.
 */
package com.example.ui.screens

import com.example.data.entity.NoteEntity
import com.example.ui.MainViewModel

internal class NotesGridDeleteAction(private val viewModel: MainViewModel, private val note: NoteEntity) : () -> Unit {
    override fun invoke() { viewModel.deletePermanently(note) }
}
