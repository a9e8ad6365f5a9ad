/*
 * Collects note lists and forwards, for each list, the tag vocabulary parsed from the notes'
 * comma-separated tag strings.
 */
package com.example.ui

import com.example.data.entity.NoteEntity

import kotlinx.coroutines.flow.FlowCollector

// Emits the sorted, distinct tags (without leading '#') of all notes not in the trash.
class TagsCollector(
    private val collector: FlowCollector<List<String>>,
) : FlowCollector<List<NoteEntity>> {
    /**
     * Tag strings are split on commas and trimmed, then lose one leading '#', and empty pieces are
     * dropped, so " #work,,home" gives "home" and "work".
     */
    override suspend fun emit(value: List<NoteEntity>) {
        // Sorting uses case-sensitive natural String order, and an empty input list emits an empty
        // list.
        collector.emit(
            value
                .asSequence()
                .filter { !it.isInTrash && it.tags.isNotBlank() }
                .flatMap { note ->
                    note.tags.splitToSequence(",")
                        .map(String::trim)
                        .map { it.removePrefix("#") }
                        .filter(String::isNotEmpty)
                }
                .distinct()
                .sorted()
                .toList(),
        )
    }
}
