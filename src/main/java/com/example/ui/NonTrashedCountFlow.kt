/*
 * Wraps a flow of note lists as a flow of non-trashed counts, so each upstream list yields exactly
 * one count.
 */
package com.example.ui

import com.example.data.entity.NoteEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NonTrashedCountFlow(
    private val flow: Flow<List<NoteEntity>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(NonTrashedCountCollector(collector))
    }
}
