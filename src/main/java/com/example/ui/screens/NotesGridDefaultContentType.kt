package com.example.ui.screens

object NotesGridDefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets the null content type, so all grid cells share one type when they
     * are reused.
     */
    override fun invoke(it: Any?): Any? = null
}
