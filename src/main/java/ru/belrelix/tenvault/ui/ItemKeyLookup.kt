/*
 * Maps a list index to the key that key gives its item.
 */
package ru.belrelix.tenvault.ui

class ItemKeyLookup<T : Any>(private val key: (T) -> Any, private val items: List<T>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
