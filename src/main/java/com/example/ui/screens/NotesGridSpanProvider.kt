package com.example.ui.screens

class NotesGridSpanProvider(
        private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
        private val items: List<*>
    ) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
        /**
         * Looks up the item at index i and delegates its span to the per-item lambda; an
         * out-of-range index throws.
         */
        override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, i: Int): androidx.compose.foundation.lazy.grid.GridItemSpan =
            span(scope, items[i])
    }
