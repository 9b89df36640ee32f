package ru.belrelix.tenvault.ui

/** Default content type for list items: every item maps to null. */
object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so any item, including null, is accepted.
     */
    override fun invoke(item: Any?): Nothing? = null
}
