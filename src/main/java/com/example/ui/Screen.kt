/*
 * Seven screens, from the notes list to what is new.
 */
package com.example.ui

enum class Screen {
    NOTES_LIST, NOTE_DETAIL, NOTE_EDIT, SETTINGS, SYNC_DETAILS, USEFUL_TIPS, WHAT_IS_NEW
}
