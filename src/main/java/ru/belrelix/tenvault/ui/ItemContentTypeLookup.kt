/*
 * Maps a list position to its item's content type via contentType.
 */
package ru.belrelix.tenvault.ui

class ItemContentTypeLookup<T : Any>(private val contentType: (T) -> Any?, private val items: List<T>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
