/*
 * Shows the list of agent requests for secrets and the list of active grants, both fetched through
 * AgentClient, with a chip row to switch between them. AgentsScreen holds all screen state.
 * Incrementing the reload counter, from the refresh button or when a request card is resolved,
 * restarts one effect that fetches both lists on the IO dispatcher. Request cards send their
 * status text up through onError into the shared status line. Grant cards show the time left,
 * computed by remaining. Each card reuses AgentRequestItem or AgentGrantItem by passing a
 * one-element list and index 0.
 */
package ru.belrelix.tenvault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import ru.belrelix.tenvault.AgentClient
import ru.belrelix.tenvault.R
import ru.belrelix.tenvault.UpdateChecker

/** Lists AI agent requests for secrets and the currently active grants. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var requests by remember { mutableStateOf<List<AgentClient.AgentRequest>>(emptyList()) }
    var grants by remember { mutableStateOf<List<AgentClient.AgentGrant>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Once set, this message stays on screen: a later successful fetch does not reset it, and only
    // a new message replaces it.
    var status by remember { mutableStateOf<String?>(null) }
    var showGrants by remember { mutableStateOf(false) }
    // The counter's value means nothing in itself; it serves only as the effect key, so each
    // increment runs one more fetch.
    var reload by remember { mutableStateOf(0) }
    // Stays blank until the first fetch ends, and the footer leaves out the refresh suffix while
    // it is blank.
    var lastRefresh by remember { mutableStateOf("") }

    // Re-fetch whenever [reload] changes.
    LaunchedEffect(reload) {
        // Set on every run, so the spinner replaces whichever tab is open for the whole refetch,
        // not just the first load.
        loading = true
        // Both lists come from one block on the IO dispatcher, so if either fetch throws, both
        // lists keep what they showed before.
        val (req, gr) = withContext(Dispatchers.IO) {
            try {
                // listPending runs before listGrants. If listGrants throws, the pending list
                // already fetched is thrown away too.
                AgentClient.listPending(context) to AgentClient.listGrants(context)
            } catch (e: Exception) {
                // A failed fetch is shown in status, not as an empty result.
                status = "Ошибка загрузки: ${e.message ?: e}"
                // Returns the current state values, so the assignments below write back what is
                // already shown.
                requests to grants
            }
        }
        requests = req
        grants = gr
        // Runs after a failed fetch as well, so the footer time shows the last attempt, not the
        // last success.
        lastRefresh = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        loading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { AgentsTitle() },
                navigationIcon = { BackIcon(onBack) },
                actions = {
                    IconButton(onClick = { reload++ }) {
                        Icon(
                            Icons.Rounded.Refresh,
                            contentDescription = stringResource(R.string.action_refresh),
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // Tab switcher: pending requests vs. currently active grants.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Exactly one chip is selected at a time, because both read the same flag;
                // requests is the default tab.
                FilterChip(
                    selected = !showGrants,
                    onClick = { showGrants = false },
                    label = { RequestsLabel(requests) },
                )
                FilterChip(
                    selected = showGrants,
                    onClick = { showGrants = true },
                    label = { GrantsLabel(grants) },
                )
            }
            Spacer(Modifier.height(12.dp))
            // Loading wins over both tabs, so list contents are never shown while a fetch is
            // running.
            if (loading) {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            } else if (showGrants) {
                if (grants.isEmpty()) {
                    Text("Нет активных аренд", style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Когда вы разрешите агенту доступ, здесь будет видно, что и на сколько разрешено.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Keys must be unique within the list. The index keeps two grants for the
                        // same secret apart even when they expire in the same second.
                        items(
                            grants.size,
                            key = { idx -> grants[idx].secret + grants[idx].expiresAt + "#" + idx }
                        ) { idx ->
                            GrantItem(grants[idx])
                        }
                    }
                }
            } else {
                if (requests.isEmpty()) {
                    Text("Нет активных запросов", style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Когда ИИ-агент попросит секрет, он появится здесь — можно будет разрешить доступ на час.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Request keys are the id alone, so ids must be unique in the list;
                        // LazyColumn throws on a duplicate key.
                        items(
                            requests.size,
                            key = { idx -> requests[idx].id }
                        ) { idx ->
                            RequestItem(
                                req = requests[idx],
                                context = context,
                                onError = { msg -> status = msg },
                                onResolved = { reload++ },
                            )
                        }
                    }
                }
            }
            // Sits below whichever tab is open, so an error from a request card stays visible
            // after switching to grants.
            status?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(12.dp))
            // Always shows the version; the refresh time is added only once a fetch has finished.
            Text(
                text = "TenVault ${UpdateChecker.currentVersionName()}" +
                    if (lastRefresh.isNotBlank()) " · обновлено $lastRefresh" else "",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * expiresAt is in epoch seconds, since it is multiplied by 1000 before being compared with the
 * clock in milliseconds. Example: 5,400 s left gives 5,400,000 ms, which is 90 min and prints "1 ч
 * 30 мин". 45 min left prints "45 мин", and 30 s left rounds down to "0 мин".
 */
private fun remaining(expiresAt: Long): String {
    val ms = expiresAt * 1000 - System.currentTimeMillis()
    // A zero or past deadline gives the expired text instead of a negative duration.
    if (ms <= 0) return "истекла"
    val min = TimeUnit.MILLISECONDS.toMinutes(ms)
    // Minutes are cut down, not rounded, and hours appear only from 60 minutes up.
    return if (min / 60 > 0) "${min / 60} ч ${min % 60} мин" else "$min мин"
}

@Composable
private fun AgentsTitle() {
    Text("Агенты")
}

@Composable
private fun BackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = L10n.tr("Назад"))
    }
}

@Composable
private fun RequestsLabel(requests: List<AgentClient.AgentRequest>) {
    // The count is the size of the last fetched list, so it stays in view even while the spinner
    // is shown.
    Text("Запросы (${requests.size})")
}

@Composable
private fun GrantsLabel(grants: List<AgentClient.AgentGrant>) {
    Text("Аренды (${grants.size})")
}

@Composable
private fun LazyItemScope.GrantItem(grant: AgentClient.AgentGrant) {
    // Wraps the single grant in a one-element list, builds the item content for it, and calls that
    // content at once with this item scope and index 0.
    AgentGrantItem(listOf(grant))(this, 0)
}

/** The card reports its status line to [onError] and a decision to [onResolved]. */
@Composable
private fun LazyItemScope.RequestItem(
    req: AgentClient.AgentRequest,
    context: Context,
    onError: (String) -> Unit,
    onResolved: () -> Unit,
) {
    // Each card keeps its own status and reload counter, remembered within the card's item in the
    // list.
    val status = remember { mutableStateOf<String?>(null) }
    val reloadKey = remember { mutableStateOf(0) }
    // Passes each new non-null status up to the screen. Setting the same text twice does not
    // change the key, so the second one is not passed up.
    LaunchedEffect(status.value) { status.value?.let(onError) }
    // The check for a value above zero skips the first composition, when the counter is still 0.
    // Each later increment calls onResolved, which bumps the screen's reload and refetches both
    // lists.
    LaunchedEffect(reloadKey.value) { if (reloadKey.value > 0) onResolved() }
    AgentRequestItem(listOf(req), context, status, reloadKey)(this, 0)
}

@Composable
internal fun ColumnScope.AgentRequestCardContent(
    request: AgentClient.AgentRequest,
    context: Context,
    status: MutableState<String?>,
    reloadKey: MutableState<Int>,
) {
    // Lets the request content, which expects a non-null String state, read and write the nullable
    // status. Null reads as an empty string, and writing an empty string stores "" rather than
    // null.
    val statusText = object : MutableState<String> {
        override var value: String
            get() = status.value.orEmpty()
            set(v) { status.value = v }
        override fun component1() = value
        // Together with component1 this supports destructuring: the setter writes through value
        // into status.
        override fun component2(): (String) -> Unit = { value = it }
    }
    AgentRequestContent(request, context, statusText, reloadKey)
}

@Composable
internal fun ColumnScope.AgentGrantCardContent(grant: AgentClient.AgentGrant) {
    Column(Modifier.padding(14.dp)) {
        Text("\uD83D\uDD11 " + grant.secret, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text("\uD83E\uDD16 " + grant.agent)
        // The time left is computed only during composition, so it changes only when the card
        // recomposes, for example after a reload.
        Text("осталось: " + remaining(grant.expiresAt), style = MaterialTheme.typography.bodySmall)
    }
}
