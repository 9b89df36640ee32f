/*
 * Renders the Import button. A click picks the typed code, or else the deep-link code, and passes
 * it with the password to VaultEngine's pairing import. On success it stores any returned sync
 * key, hides the form and calls onUnlocked. On failure it sets a localized error.
 */
package ru.belrelix.tenvault.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.belrelix.tenvault.SyncClient
import ru.belrelix.tenvault.VaultEngine

/** Кнопка импорта по коду: при успехе сохраняет ключ синхронизации, скрывает форму и разблокирует. */
@Composable
internal fun UnlockImportButton(
    context: Context,
    onUnlocked: () -> Unit,
    importCode: MutableState<String>,
    deepLinkCode: MutableState<String?>,
    password: MutableState<String>,
    showImport: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The lambda is rebuilt only when context or onUnlocked change. The state holders are read at
    // click time, so it always sees their current values.
    val onClick: () -> Unit =
        remember(context, onUnlocked) {
            {
                // This uses the same fallback as the form's code field, so the code submitted
                // matches the code shown.
                val code =
                    importCode.value.ifBlank { deepLinkCode.value ?: "" }
                val res = VaultEngine.importFromPairingCode(code, password.value)
                // A blank key skips saving the sync key, but the form still closes and the screen
                // unlocks.
                res.onSuccess { key ->
                    if (key.isNotBlank()) SyncClient.setVaultKey(context, key)
                    showImport.value = false
                    onUnlocked()
                }
                if (res.exceptionOrNull() != null) error.value = L10n.tr("Неверный пароль или код")
            }
        }
    TextButton(onClick = onClick) {
        Text(L10n.tr("Импортировать"))
    }
}
