package ru.belrelix.tenvault

/**
 * Транспорт pairing-ссылки tenvault://pair/<json>.
 * MainActivity кладёт сюда ссылку из интента в onCreate/onNewIntent.
 */
object PairLink {
    var pending: String? = null
    fun accept(raw: String?) {
        val s = raw?.trim().orEmpty()
        if (s.startsWith("tenvault://pair/")) pending = s
    }
}
