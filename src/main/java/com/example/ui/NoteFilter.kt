/*
 * Five note filter choices: all, starred, reminders, trash, and folder.
 */
package com.example.ui

enum class NoteFilter {
    ALL, STARRED, REMINDERS, TRASH, FOLDER
}
