/*
 * Renders the grant at a list position as a full-width card; the item scope is unused.
 */
package ru.belrelix.tenvault.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.belrelix.tenvault.AgentClient

class AgentGrantItem(private val items: List<AgentClient.AgentGrant>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, else the list lookup throws.
        val grant = items[index]
        Card(modifier = Modifier.fillMaxWidth()) { AgentGrantCardContent(grant) }
    }
}
