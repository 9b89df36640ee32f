package ru.belrelix.tenvault.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.belrelix.tenvault.SyncClient
import ru.belrelix.tenvault.VaultEngine

/**
 * Синхронизация из настроек: обмен с сервером в фоне (IO),
 * затем слияние полученного с сейфом и вывод итога в статус.
 */
internal suspend fun settingsSync(context: Context, syncStatus: MutableState<String>) {
    // Only the server exchange runs on IO. Merging and the status update run on the caller's
    // context once withContext returns.
    val result: SyncClient.SyncResult = withContext(Dispatchers.IO) { settingsSyncResult(context) }
    val merge = VaultEngine.mergeRemote(result.remote) // Pair(получено, удалено)
    syncStatus.value = L10n.tr("Отправлено: ") + result.pushed + L10n.tr(", получено: ") +
        merge.first + L10n.tr(", удалено: ") + merge.second + " (" + result.message + ")"
}

/** Обмен с сервером: регистрация, push записей хранилища, pull. */
private fun settingsSyncResult(context: Context): SyncClient.SyncResult =
    SyncClient.sync(context, android.os.Build.MODEL, VaultEngine.syncItems())
