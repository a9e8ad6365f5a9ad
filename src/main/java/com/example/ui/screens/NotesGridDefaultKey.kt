package com.example.ui.screens

object NotesGridDefaultKey : (Any?) -> Any? {
    /**
     * A null key lets the lazy grid fall back to position-based keys.
     */
    override fun invoke(it: Any?): Any? = null
}
