/*
 * Turns each emitted note list into its count of trashed notes and forwards that count downstream.
 */
package com.example.ui

import com.example.data.entity.NoteEntity
import kotlinx.coroutines.flow.FlowCollector

internal class TrashCountCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<List<NoteEntity>> {
    override suspend fun emit(value: List<NoteEntity>) {
        downstream.emit(value.count { note -> note.isInTrash })
    }

}
