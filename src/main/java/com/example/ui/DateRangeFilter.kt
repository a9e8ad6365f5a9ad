/*
 * Defines five fixed date range choices as enum constants.
 */
package com.example.ui

enum class DateRangeFilter {
    /**
     * Declaration order sets each ordinal, starting with ALL at 0.
     */
    ALL, TODAY, LAST_7_DAYS, LAST_30_DAYS, THIS_YEAR
}
