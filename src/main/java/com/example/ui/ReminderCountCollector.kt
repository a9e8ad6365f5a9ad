/*
 * Counts the notes that are out of the trash and have a reminder time set, emitting that count
 * once for each incoming list.
 */
package com.example.ui

import com.example.data.entity.NoteEntity

import kotlinx.coroutines.flow.FlowCollector

class ReminderCountCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<List<NoteEntity>> {
    override suspend fun emit(value: List<NoteEntity>) {
        collector.emit(value.count { !it.isInTrash && it.reminderTime != null })
    }
}
