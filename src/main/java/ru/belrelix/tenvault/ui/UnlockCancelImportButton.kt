/*
 * Renders a text button on the unlock screen that closes the import form by writing false into the
 * caller's showImport state.
 */
package ru.belrelix.tenvault.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Кнопка в экране разблокировки: скрывает форму импорта (showImport=false). */
@Composable
internal fun UnlockCancelImportButton(showImport: MutableState<Boolean>) {
    // Remembered without keys, so every recomposition reuses the lambda built on first
    // composition.
    val onClick: () -> Unit =
        remember { { showImport.value = false } }
    TextButton(onClick = onClick) {
        Text(L10n.tr("Отмена"))
    }
}
