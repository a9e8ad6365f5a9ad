/*
 * Packs the latest filter inputs into one NoteFilterParams, turning a null query into an empty
 * string and splitting the date-range and tag pair into two fields.
 */
package com.example.ui

import com.example.data.entity.FolderEntity

internal class NoteFilterParamsCombiner {
    suspend operator fun invoke(
        filter: NoteFilter,
        folder: FolderEntity?,
        query: String?,
        sort: SortOption,
        dateRangeAndTag: Pair<DateRangeFilter, String?>,
    ): MainViewModel.NoteFilterParams =
        MainViewModel.NoteFilterParams(filter, folder, query.orEmpty(), sort, dateRangeAndTag.first, dateRangeAndTag.second)
}
