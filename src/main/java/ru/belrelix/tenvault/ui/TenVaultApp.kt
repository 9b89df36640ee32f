/*
 * Root of the Compose UI: chooses between the lock flow and the unlocked screens, and supplies
 * shared layout pieces. TenVaultApp holds two states, unlocked and the current Screen. While
 * locked, only LockScreen is drawn, and its onUnlocked callback resets the screen to the list
 * before setting unlocked. LockScreen shows one of three forms: import by transfer code, vault
 * creation when VaultEngine has no metadata, or unlock with the master password or biometrics.
 * Page and Field are the layout and input helpers that the other screens build on.
 */
package ru.belrelix.tenvault.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.belrelix.tenvault.BiometricHelper
import ru.belrelix.tenvault.PairLink
import ru.belrelix.tenvault.UpdateChecker
import ru.belrelix.tenvault.UpdateInfo
import ru.belrelix.tenvault.VaultEngine

/**
 * Follows the system dark-mode setting with the Material default color schemes.
 */
@Composable
fun TenVaultTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}

/**
 * Navigation targets for the unlocked app; Item carries the record to edit, or null for a new one.
 */
private sealed interface Screen {
    data object Items : Screen
    data class Item(val item: VaultEngine.VaultItem?) : Screen
    data object Settings : Screen
    data object Agents : Screen
}

/** Экраны приложения: создание/разблокировка, пока хранилище закрыто, затем записи. */
@Composable
fun TenVaultApp() {
    // Taken from the engine only on first composition; afterwards it changes only through the lock
    // button and LockScreen's callback.
    var unlocked by remember { mutableStateOf(VaultEngine.isUnlocked()) }
    var screen by remember { mutableStateOf<Screen>(Screen.Items) }
    Surface(Modifier.fillMaxSize()) {
        if (!unlocked) {
            // Setting the screen first means unlocking always lands on the list, whatever screen
            // was open before.
            LockScreen(onUnlocked = { screen = Screen.Items; unlocked = true })
            return@Surface
        }
        when (val s = screen) {
            Screen.Items -> ItemsScreen(
                onOpen = { screen = Screen.Item(it) },
                onSettings = { screen = Screen.Settings },
                onAgents = { screen = Screen.Agents },
                onLock = { VaultEngine.lock(); unlocked = false },
            )
            is Screen.Item -> ItemScreen(s.item, onDone = { screen = Screen.Items })
            Screen.Settings -> SettingsScreen(onBack = { screen = Screen.Items })
            Screen.Agents -> AgentsScreen(onBack = { screen = Screen.Items })
        }
    }
}

/** Колонка экрана с прокруткой и отступами от системных панелей. */
@Composable
internal fun Page(content: @Composable ColumnScope.() -> Unit) {
    // safeDrawingPadding comes before verticalScroll, so system-bar insets stay outside the
    // scrolling area, while the 16 dp padding applies to the scrolled content.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** Поле ввода с подписью из таблицы L10n; [password] скрывает ввод. */
@Composable
internal fun Field(
    state: MutableState<String>,
    label: String,
    password: Boolean = false,
    singleLine: Boolean = true,
    onChange: () -> Unit = {},
) {
    // The label goes through L10n.tr; onChange fires after the new text is stored, so callers
    // already see the updated state.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it; onChange() },
        label = { Text(L10n.tr(label)) },
        singleLine = singleLine,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun LockScreen(onUnlocked: () -> Unit) {
    val context = LocalContext.current
    val showImport = remember { mutableStateOf(false) }
    val importCode = remember { mutableStateOf("") }
    val deepLinkCode = remember { mutableStateOf<String?>(null) }
    val importPassword = remember { mutableStateOf("") }
    val importError = remember { mutableStateOf<String?>(null) }
    // Ссылка tenvault://pair/ из интента открывает форму импорта с уже вставленным кодом.
    val link = PairLink.pending
    // A pending code goes into deepLinkCode while importCode is cleared; setting PairLink.pending
    // to null keeps the same link from reopening the form later.
    LaunchedEffect(link) {
        if (link != null) {
            deepLinkCode.value = link
            importCode.value = ""
            showImport.value = true
            PairLink.pending = null
        }
    }
    val meta = VaultEngine.metaJson
    Page {
        Text("TenVault", style = MaterialTheme.typography.headlineMedium)
        Text(L10n.tr("Rust-ядро: argon2id + XChaCha20-Poly1305, офлайн"), style = MaterialTheme.typography.bodySmall)
        // Import takes priority over the other forms; otherwise a null metaJson means no vault
        // exists yet, so the create form appears.
        if (showImport.value) {
            Text(L10n.tr("Импорт хранилища по коду"), style = MaterialTheme.typography.titleLarge)
            Text(L10n.tr("Вставьте код переноса с другого устройства и введите его мастер-пароль."))
            UnlockForm(importCode, deepLinkCode, importError, importPassword)
            Row {
                UnlockCancelImportButton(showImport)
                UnlockImportButton(context, onUnlocked, importCode, deepLinkCode, importPassword, showImport, importError)
            }
        } else if (meta == null) {
            CreateForm(onUnlocked)
            TextButton(onClick = { showImport.value = true }) { Text(L10n.tr("Уже есть хранилище")) }
        } else {
            UnlockPasswordForm(meta, onUnlocked)
            TextButton(onClick = { showImport.value = true }) { Text(L10n.tr("Импорт кода")) }
            // The update prompt is checked only in the unlock branch, not while creating or
            // importing.
            UpdateDialog()
        }
    }
}

@Composable
private fun CreateForm(onUnlocked: () -> Unit) {
    val password = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Text(L10n.tr("Создать хранилище"), style = MaterialTheme.typography.titleLarge)
    Text(L10n.tr("Мастер-пароль останется только на устройстве: им шифруется ключ хранилища."))
    Field(password, "Мастер-пароль", password = true) { error = null }
    Field(repeat, "Повторите пароль", password = true) { error = null }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Checks run in order: fewer than 8 characters, then a mismatch, then createVault's own
    // failure. For example "pass1234" entered twice passes both checks. onUnlocked runs only when
    // none of the three produced an error.
    Button(onClick = {
        error = when {
            password.value.length < 8 -> L10n.tr("Минимум 8 символов")
            password.value != repeat.value -> L10n.tr("Пароли не совпадают")
            else -> VaultEngine.createVault(password.value).exceptionOrNull()?.let { it.message ?: it.toString() }
        }
        if (error == null) onUnlocked()
    }) { Text(L10n.tr("Создать")) }
}

@Composable
private fun UnlockPasswordForm(meta: String, onUnlocked: () -> Unit) {
    val context = LocalContext.current
    val password = remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Text(L10n.tr("Введите мастер-пароль. Он не покидает устройство."))
    Field(password, "Мастер-пароль", password = true) { error = null }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Every unlock failure shows the same wrong-password text, whatever the engine reported.
    Button(onClick = {
        if (VaultEngine.unlock(password.value, meta).isSuccess) onUnlocked()
        else error = L10n.tr("Неверный пароль")
    }) { Text(L10n.tr("Разблокировать")) }
    // The hosting context must be a FragmentActivity for the cast below. The stored password is
    // decrypted only after the prompt succeeds and must still unlock the current metadata; a null
    // or rejected password gives the same biometric-failed message.
    if (BiometricHelper.isEnrolled(context)) {
        TextButton(onClick = {
            BiometricHelper.showPrompt(
                context as FragmentActivity,
                onSuccess = {
                    val stored = BiometricHelper.decryptStoredPassword(context)
                    if (stored != null && VaultEngine.unlock(stored, meta).isSuccess) onUnlocked()
                    else error = L10n.tr("Биометрия не сработала")
                },
                onError = { error = L10n.tr("Биометрия не сработала") },
            )
        }) { Text(L10n.tr("Войти по биометрии")) }
    }
}

/** Диалог о новой версии; «Позже» больше не показывает эту версию. */
@Composable
private fun UpdateDialog() {
    val context = LocalContext.current
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    // Runs once per entry into composition; the dialog is set only for an update whose versionCode
    // was not dismissed before.
    LaunchedEffect(Unit) {
        val info = withContext(Dispatchers.IO) { unlockUpdateInfo() }
        if (info != null && !UpdateChecker.wasDismissed(context, info.versionCode)) update = info
    }
    // Draws nothing until an update is known, or after the dialog has been closed.
    val info = update ?: return
    // Download closes the dialog and opens apkUrl with ACTION_VIEW without marking the version
    // dismissed, so the dialog can appear again on a later unlock screen. Later records the
    // versionCode, so that version stays hidden. Tapping outside only closes the dialog.
    AlertDialog(
        onDismissRequest = { update = null },
        title = { Text(L10n.tr("Доступно обновление") + " " + info.versionName) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (info.notes.isNotBlank()) Text(info.notes)
                Text(L10n.tr("Откроется страница загрузки APK в браузере. Установите поверх текущей версии — данные сохранятся."))
            }
        },
        confirmButton = {
            TextButton(onClick = {
                update = null
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl)))
            }) { Text(L10n.tr("Скачать")) }
        },
        dismissButton = {
            TextButton(onClick = {
                update = null
                UpdateChecker.markDismissed(context, info.versionCode)
            }) { Text(L10n.tr("Позже")) }
        },
    )
}
