/*
 * Resolves an index to a key by applying key to items[i].
 */
package com.example.ui.screens

class NotesGridKeyProvider(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
