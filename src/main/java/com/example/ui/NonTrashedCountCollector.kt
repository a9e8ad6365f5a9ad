/*
 * Turns each emitted list of notes into the count of notes not in the trash and forwards that
 * count downstream.
 */
package com.example.ui

import com.example.data.entity.NoteEntity

import kotlinx.coroutines.flow.FlowCollector

class NonTrashedCountCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<List<NoteEntity>> {
    override suspend fun emit(value: List<NoteEntity>) {
        collector.emit(value.count { !it.isInTrash })
    }
}
