/*
 * Handles a tap on a note in the grid as a callback. In selection mode the tap toggles selection.
 * In the trash filter it does nothing. Elsewhere a locked note goes into noteToUnlock, and an
 * unlocked one opens through the view model.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.data.entity.NoteEntity
import com.example.ui.MainViewModel
import com.example.ui.NoteFilter

internal class NotesGridClickAction(
    private val isSelectionMode: Boolean,
    private val viewModel: MainViewModel,
    private val note: NoteEntity,
    private val currentFilter: State<NoteFilter>,
    private val noteToUnlock: MutableState<NoteEntity?>,
    private val enteredPin: MutableState<String>,
    private val pinError: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (isSelectionMode) viewModel.toggleNoteSelection(note.id)
        else if (currentFilter.value != NoteFilter.TRASH) {
            if (note.isLocked) {
                noteToUnlock.value = note
                // Resets the PIN text and error flag so stale input from an earlier attempt is not
                // reused.
                enteredPin.value = ""
                pinError.value = false
            } else viewModel.openNoteForView(note)
        }
    }
}
