/*
 * Renders the agent request at a list position as a full-width card, passing context and the
 * shared status and reload-key states on to the card content; the item scope is unused.
 */
package ru.belrelix.tenvault.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ru.belrelix.tenvault.AgentClient

class AgentRequestItem(
    private val items: List<AgentClient.AgentRequest>,
    private val context: Context,
    private val status: MutableState<String?>,
    private val reloadKey: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items; otherwise the lookup throws.
        val request = items[index]
        Card(modifier = Modifier.fillMaxWidth()) { AgentRequestCardContent(request, context, status, reloadKey) }
    }
}
