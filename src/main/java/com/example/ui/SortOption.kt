/*
 * Five sort orders: modified time or title, each either way, or color.
 */
package com.example.ui

enum class SortOption { MODIFIED_DESC, MODIFIED_ASC, TITLE_ASC, TITLE_DESC, COLOR }
