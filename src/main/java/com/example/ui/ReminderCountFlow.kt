/*
 * Exposes a flow of note lists as a flow of reminder counts by wrapping each downstream collector
 * in a ReminderCountCollector.
 */
package com.example.ui

import com.example.data.entity.NoteEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReminderCountFlow(
    private val flow: Flow<List<NoteEntity>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(ReminderCountCollector(collector))
    }
}
