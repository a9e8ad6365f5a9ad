/*
 * Turns a tap on a note into a no-argument callback. In selection mode it toggles the note's
 * selection. Otherwise, outside the trash filter, a locked note is stored in noteToUnlock and an
 * unlocked note is opened through the view model.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.data.entity.NoteEntity
import com.example.ui.MainViewModel
import com.example.ui.NoteFilter

internal class NoteClickAction(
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
                // Clears any earlier PIN input and error flag before the unlock state is used
                // again.
                enteredPin.value = ""
                pinError.value = false
            } else viewModel.openNoteForView(note)
        }
    }
}
