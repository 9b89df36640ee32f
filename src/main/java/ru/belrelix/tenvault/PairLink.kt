package ru.belrelix.tenvault

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Транспорт pairing-ссылки tenvault://pair/<json>.
 * MainActivity кладёт сюда ссылку из интента в onCreate/onNewIntent.
 */
object PairLink {
    var pending: String? by mutableStateOf(null)
    fun accept(raw: String?) {
        val s = raw?.trim().orEmpty()
        if (s.startsWith("tenvault://pair/")) pending = s
    }
}
