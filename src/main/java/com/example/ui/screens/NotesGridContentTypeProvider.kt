/*
 * Looks up items[i] and returns contentType applied to that item.
 */
package com.example.ui.screens

class NotesGridContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
