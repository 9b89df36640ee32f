/*
 * Settings page built from four sections that work independently: biometric unlock,
 * master-password change, server sync with device transfer, and update checks. Each section keeps
 * its own remembered state and reports results in a local message, not by navigating. Sync,
 * sending to a PC and update checks run in coroutines from rememberCoroutineScope; the send and
 * the update check move their blocking call to Dispatchers.IO. Vault and biometric operations are
 * called directly from click handlers. The sync section opens at most one of two dialogs, chosen
 * by a string state.
 */
package ru.belrelix.tenvault.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.belrelix.tenvault.BiometricHelper
import ru.belrelix.tenvault.SyncClient
import ru.belrelix.tenvault.UpdateChecker
import ru.belrelix.tenvault.VaultEngine

@Composable
internal fun SettingsScreen(onBack: () -> Unit) {
    Page {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(L10n.tr("Назад")) }
            Text(L10n.tr("Настройки"), style = MaterialTheme.typography.titleLarge)
        }
        BiometricSection()
        HorizontalDivider()
        ChangePasswordSection()
        HorizontalDivider()
        SyncSection()
        HorizontalDivider()
        UpdatesSection()
    }
}

/**
 * Passes the title through L10n.tr, so callers give the untranslated text.
 */
@Composable
private fun Section(title: String) = Text(L10n.tr(title), style = MaterialTheme.typography.titleMedium)

@Composable
private fun BiometricSection() {
    val context = LocalContext.current
    // Read from BiometricHelper only on first composition; afterwards the switch follows this
    // state, which the enroll callback or the disable branch sets.
    var enrolled by remember { mutableStateOf(BiometricHelper.isEnrolled(context)) }
    var message by remember { mutableStateOf<String?>(null) }
    Section("Безопасность")
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(L10n.tr("Биометрия"))
        Switch(checked = enrolled, onCheckedChange = { on ->
            if (on) {
                // The switch stays off until the callback reports; on failure it stays off and the
                // error text is appended to the message. A null current password is passed as an
                // empty string.
                BiometricHelper.enroll(context, VaultEngine.currentPassword().orEmpty()) { ok, err ->
                    enrolled = ok
                    message = if (ok) L10n.tr("Биометрия включена") else L10n.tr("Не удалось включить: ") + err
                }
            } else {
                BiometricHelper.disable(context)
                enrolled = false
                message = L10n.tr("Биометрия отключена")
            }
        })
    }
    message?.let { Text(it) }
}

@Composable
private fun ChangePasswordSection() {
    val context = LocalContext.current
    val current = remember { mutableStateOf("") }
    val new = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    Section("Смена мастер-пароля")
    // Any keystroke in the three fields clears the previous result message.
    Field(current, "Текущий пароль", password = true) { message = null }
    Field(new, "Новый пароль", password = true) { message = null }
    Field(repeat, "Повторите пароль", password = true) { message = null }
    message?.let { Text(it) }
    // Checks run in order and stop at the first failure: wrong current password, then a new
    // password under 8 characters, then a mismatch with the repeat. For example "abc1234" (7
    // characters) is rejected even when both copies match, while "abc12345" goes on to
    // changePassword. Every resulting text, an engine error message included, goes through
    // L10n.tr, and the biometric re-enroll result is ignored.
    Button(onClick = {
        message = L10n.tr(
            when {
                current.value != VaultEngine.currentPassword() -> "Неверный пароль"
                new.value.length < 8 -> "Минимум 8 символов"
                new.value != repeat.value -> "Пароли не совпадают"
                else -> VaultEngine.changePassword(new.value).fold(
                    onSuccess = {
                        // Быстрый вход хранит мастер-пароль: он должен стать новым.
                        if (BiometricHelper.isEnrolled(context)) BiometricHelper.enroll(context, new.value) { _, _ -> }
                        "Пароль изменён"
                    },
                    onFailure = { it.message ?: it.toString() },
                )
            }
        )
    }) { Text(L10n.tr("Сменить пароль")) }
}

@Composable
private fun SyncSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val url = remember { mutableStateOf(SyncClient.serverUrl(context)) }
    val key = remember { mutableStateOf(SyncClient.vaultKey(context)) }
    val status = remember { mutableStateOf("") }
    var dialog by remember { mutableStateOf<String?>(null) }
    Section("Синхронизация")
    Field(url, "Сервер (URL)")
    Field(key, "Ключ хранилища (vault key)")
    Text(L10n.tr("Одинаковый ключ на всех устройствах — общие записи."), style = MaterialTheme.typography.bodySmall)
    // URL and key are saved on every press, even when the vault is locked and no sync starts.
    Button(onClick = {
        SyncClient.setServerUrl(context, url.value)
        SyncClient.setVaultKey(context, key.value)
        if (!VaultEngine.isUnlocked()) {
            status.value = L10n.tr("Сначала разблокируйте хранилище")
        } else {
            status.value = L10n.tr("Синхронизация…")
            // The coroutine belongs to this section's composition, so leaving the settings page
            // cancels a sync still running.
            scope.launch { settingsSync(context, status) }
        }
    }) { Text(L10n.tr("Синхронизировать")) }
    // An empty status means nothing has been attempted yet, so no line is drawn.
    if (status.value.isNotEmpty()) Text(status.value)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { dialog = "code" }) { Text(L10n.tr("Код переноса")) }
        TextButton(onClick = { dialog = "send" }) { Text(L10n.tr("Отправить на ПК")) }
    }
    // Any other value, null included, shows no dialog; each dialog's close action sets the state
    // back to null.
    when (dialog) {
        "code" -> TransferCodeDialog { dialog = null }
        "send" -> SendToPcDialog { dialog = null }
    }
}

@Composable
private fun TransferCodeDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    // Built once per opening of the dialog; a null code becomes an empty string, and the QR image
    // is recomputed only when the code changes.
    val code = remember { VaultEngine.buildPairingCode(SyncClient.vaultKey(context)).orEmpty() }
    val qr = remember(code) { QrCode.render(code) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(L10n.tr("Код переноса хранилища")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // When render returns null, only the text code is shown.
                qr?.let { Image(it, contentDescription = L10n.tr("Код переноса"), modifier = Modifier.size(240.dp)) }
                SelectionContainer { Text(code, style = MaterialTheme.typography.bodySmall) }
                Text(L10n.tr("На ПК выполните: tenvault-desktop vault.json import-code <код> и введите мастер-пароль. В коде только обёрнутый ключ — без пароля он бесполезен."))
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text(L10n.tr("Закрыть")) } },
    )
}

/**
 * Sends the exported vault bundle to an address the user types; a null bundle stops before any
 * network call and shows a message instead.
 */
@Composable
private fun SendToPcDialog(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val address = remember { mutableStateOf("") }
    var status by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(L10n.tr("Отправить хранилище на ПК")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(L10n.tr("На ПК выполните: tenvault-desktop pair-listen — и вставьте сюда адрес из его окна."))
                Field(address, "URL")
                status?.let { Text(it) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val bundle = VaultEngine.exportBundleJson()
                if (bundle == null) {
                    status = L10n.tr("Нет данных для отправки")
                    return@TextButton
                }
                status = L10n.tr("Отправка…")
                scope.launch {
                    // The address is trimmed, and the send runs on the IO dispatcher. The
                    // coroutine belongs to the dialog's composition, so closing the dialog cancels
                    // a send still in progress.
                    val res = withContext(Dispatchers.IO) { SyncClient.sendVault(address.value.trim(), bundle) }
                    status = res.fold(
                        onSuccess = { L10n.tr("Отправлено на ПК") },
                        onFailure = { L10n.tr("Ошибка отправки: ") + (it.message ?: it.toString()) },
                    )
                }
            }) { Text(L10n.tr("Отправить")) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(L10n.tr("Отмена")) } },
    )
}

@Composable
private fun UpdatesSection() {
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<String?>(null) }
    Section("Обновления")
    Text(L10n.tr("Версия ") + UpdateChecker.currentVersionName())
    Button(onClick = {
        status = L10n.tr("Проверяем…")
        scope.launch {
            // The check runs on the IO dispatcher; a null result is shown as no updates, otherwise
            // the new version name.
            val info = withContext(Dispatchers.IO) { UpdateChecker.check() }
            status = if (info == null) L10n.tr("Обновлений нет") else L10n.tr("Доступно обновление: ") + info.versionName
        }
    }) { Text(L10n.tr("Проверить обновления")) }
    status?.let { Text(it) }
}
