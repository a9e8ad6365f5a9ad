/*
 * Toggles a note's star, stamps the current time, saves it, and replaces the viewed note if it is
 * this one.
 */
package com.example.ui

import com.example.data.entity.NoteEntity

internal suspend fun MainViewModel.toggleStarredNote(note: NoteEntity) {
    val updated = note.copy(
        isStarred = !note.isStarred,
        updatedAt = System.currentTimeMillis(),
    )
    noteRepository.insertOrUpdateNote(updated)
    if (_viewingNote.value?.id == note.id) {
        _viewingNote.value = updated
    }
}
