/*
 * For each list of notes, emits how many are starred and not in the trash; an empty list emits
 * zero.
 */
package com.example.ui

import com.example.data.entity.NoteEntity

import kotlinx.coroutines.flow.FlowCollector

class StarredCountCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<List<NoteEntity>> {
    override suspend fun emit(value: List<NoteEntity>) {
        collector.emit(value.count { !it.isInTrash && it.isStarred })
    }
}
