/*
 * Content-type function that returns null for every item, whatever it is given.
 */
package ru.belrelix.tenvault.ui

object AgentItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
