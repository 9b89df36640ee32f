/*
 * Builds the import form from an instruction line, a code field, a masked password field and an
 * optional error line, all bound to MutableState owned by the caller. Typing in either field
 * clears the error. Typing in the code field also drops deepLinkCode, so from then on the typed
 * value is the only source of the code.
 */
package ru.belrelix.tenvault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Форма импорта: код или ссылка tenvault://pair/... и мастер-пароль. */
@Composable
internal fun UnlockForm(
    importCode: MutableState<String>,
    deepLinkCode: MutableState<String?>,
    error: MutableState<String?>,
    password: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            L10n.tr("На компьютере: Настройки → Код переноса (QR). Отсканируйте QR камерой или вставьте ссылку tenvault://pair/... и введите мастер-пароль."),
            style = MaterialTheme.typography.bodySmall,
        )
        // A blank typed code falls back to the deep-link code, or to an empty string when that is
        // null. For example, an empty field with a pending deep link shows the link's code.
        val codeValue = importCode.value.ifBlank { deepLinkCode.value ?: "" }
        // Because editing nulls deepLinkCode, clearing the field leaves it empty instead of
        // bringing the link's code back.
        OutlinedTextField(
            value = codeValue,
            onValueChange = { importCode.value = it; deepLinkCode.value = null; error.value = null },
            label = { Text("Код или ссылка tenvault://pair/...") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 2,
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it; error.value = null },
            label = { Text("Мастер-пароль (от компьютера)") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // The error text appears only while error is non-null.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
