/*
 * Two Compose screens for vault records: a searchable list and a form that creates, edits or
 * deletes one record. The list decrypts the stored records through VaultEngine when it enters
 * composition and filters that copy in memory on each recomposition. Choosing a card hands that
 * record to onOpen, and the add button hands it null. The form copies the record into local text
 * states and writes through VaultEngine.addItem or removeItem. It calls onDone only when the
 * engine reports success and otherwise shows the failure message.
 */
package ru.belrelix.tenvault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import ru.belrelix.tenvault.VaultEngine

/** Список расшифрованных записей с поиском. */
@Composable
internal fun ItemsScreen(
    onOpen: (VaultEngine.VaultItem?) -> Unit,
    onSettings: () -> Unit,
    onAgents: () -> Unit,
    onLock: () -> Unit,
) {
    // Decrypted once per entry into composition, since remember has no key; records whose
    // decryption fails are dropped without notice. Going to the form and coming back re-enters
    // composition, so saved changes appear then.
    val items = remember { VaultEngine.encryptedItems.mapNotNull { VaultEngine.decryptItem(it).getOrNull() } }
    val query = remember { mutableStateOf("") }
    Page {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Button(onClick = { onOpen(null) }) { Text(L10n.tr("Добавить")) }
            TextButton(onClick = onLock) { Text(L10n.tr("Заблокировать")) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onSettings) { Text(L10n.tr("Настройки")) }
            TextButton(onClick = onAgents) { Text("Агенты") }
        }
        Field(query, "Поиск")
        // An empty or all-space query matches everything, because contains("") is true. A query "
        // mail " is trimmed to "mail" and matches a title "Gmail", since case is ignored.
        val shown = items.filter { item ->
            listOf(item.title, item.login, item.url, item.notes).any { it.contains(query.value.trim(), ignoreCase = true) }
        }
        // Checks the unfiltered list, so a query that matches nothing shows no message.
        if (items.isEmpty()) Text(L10n.tr("Пока пусто — добавь первую запись"))
        for (item in shown) {
            Card(Modifier.fillMaxWidth().clickable { onOpen(item) }) {
                Column(Modifier.padding(12.dp)) {
                    Text(item.title, style = MaterialTheme.typography.titleMedium)
                    if (item.login.isNotBlank()) Text(item.login, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Новая запись (item == null) или правка существующей: id сохраняется. */
@Composable
internal fun ItemScreen(item: VaultEngine.VaultItem?, onDone: () -> Unit) {
    // Seeded once from the record, or empty for a new one; later changes to item do not reset what
    // was typed.
    val title = remember { mutableStateOf(item?.title.orEmpty()) }
    val login = remember { mutableStateOf(item?.login.orEmpty()) }
    val password = remember { mutableStateOf(item?.password.orEmpty()) }
    val url = remember { mutableStateOf(item?.url.orEmpty()) }
    val notes = remember { mutableStateOf(item?.notes.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    Page {
        Text(L10n.tr(if (item == null) "Новая запись" else "Запись"), style = MaterialTheme.typography.titleLarge)
        Field(title, "Название")
        Field(login, "Логин")
        Field(password, "Пароль", password = true)
        Field(url, "URL")
        Field(notes, "Заметки", singleLine = false)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the title is trimmed and required; login, password, URL and notes are stored
            // exactly as typed, surrounding spaces included.
            Button(onClick = {
                if (title.value.isBlank()) {
                    error = L10n.tr("Укажите название")
                    return@Button
                }
                val id = item?.id ?: UUID.randomUUID().toString()
                VaultEngine.addItem(
                    VaultEngine.VaultItem(id, title.value.trim(), login.value, password.value, url.value, notes.value)
                ).onSuccess { onDone() }.onFailure { error = it.message }
            }) { Text(L10n.tr("Сохранить")) }
            TextButton(onClick = onDone) { Text(L10n.tr("Назад")) }
            if (item != null) {
                // Offered only for an existing record, since a new one has no stored id to remove.
                OutlinedButton(onClick = {
                    VaultEngine.removeItem(item.id).onSuccess { onDone() }.onFailure { error = it.message }
                }) { Text(L10n.tr("Удалить")) }
            }
        }
    }
}
