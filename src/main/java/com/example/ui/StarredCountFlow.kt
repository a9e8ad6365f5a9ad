/*
 * Maps a flow of note lists to starred-note counts by collecting upstream through a new
 * StarredCountCollector each time.
 */
package com.example.ui

import com.example.data.entity.NoteEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StarredCountFlow(
    private val flow: Flow<List<NoteEntity>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(StarredCountCollector(collector))
    }
}
