/*
 * Renders one pending agent request as a card with the agent's name, the requested secret and two
 * buttons. Either button first sets the shared status text to a sending message. It then calls
 * AgentClient.decide with the request id, passing true to send or false to reject. The boolean
 * result picks the final status text. After that, reloadKey is incremented whether or not the call
 * succeeded, so anything observing it can fetch the request list again.
 */
package ru.belrelix.tenvault.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import ru.belrelix.tenvault.AgentClient

// Card body for a single pending agent request: shows who asks for which secret and lets the user answer.
@Composable
internal fun ColumnScope.AgentRequestContent(
    request: AgentClient.AgentRequest,
    context: Context,
    status: MutableState<String>,
    reloadKey: MutableState<Int>,
) {
    Column(Modifier.padding(14.dp)) {
        Text("\uD83E\uDD16 " + request.agent, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text("просит секрет «${request.secret}»")
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(onClick = {
                status.value = "Отправляем…"
                MainScope().launch {
                    // decide runs on the IO dispatcher so the UI thread is not held, and the state
                    // writes after it run back on MainScope's main dispatcher.
                    val ok = kotlinx.coroutines.withContext(
                        kotlinx.coroutines.Dispatchers.IO
                    ) { AgentClient.decide(context, request.id, true) }
                    status.value = if (ok) "Отправлено агенту" else "Ошибка отправки"
                    // This is bumped even on failure: a value of 3 becomes 4, which any observer
                    // keyed on it sees as a change.
                    reloadKey.value = reloadKey.value + 1
                }
            }) { Text("Отправить") }
            OutlinedButton(onClick = {
                status.value = "Отправляем…"
                MainScope().launch {
                    val ok = kotlinx.coroutines.withContext(
                        kotlinx.coroutines.Dispatchers.IO
                    ) { AgentClient.decide(context, request.id, false) }
                    status.value = if (ok) "Отклонено" else "Ошибка отправки"
                    reloadKey.value = reloadKey.value + 1
                }
            }) { Text("Отклонить") }
        }
    }
}
