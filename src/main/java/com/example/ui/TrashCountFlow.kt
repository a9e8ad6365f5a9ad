/*
 * Wraps a note-list flow as a flow of trash counts: each collect call collects upstream once
 * through a TrashCountCollector.
 */
package com.example.ui

import com.example.data.entity.NoteEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class TrashCountFlow(
    private val upstream: Flow<List<NoteEntity>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(TrashCountCollector(collector))
    }
}
