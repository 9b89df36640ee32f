/*
 * Drives the settings screen: switching biometric quick unlock on and off, changing the master
 * password, and checking for updates against the stub server. Each flow starts from a newly
 * created vault. Its result is checked through the lock screen or the messages shown.
 */
package ru.belrelix.tenvault

import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(HostRunner::class)
class SettingsTest {
    @get:Rule val ui = createEmptyComposeRule()

    /** Settings → Биометрия switched, then back to the vault and locked. */
    private fun switchBiometricsThenLock(expect: String) {
        ui.click("Настройки")
        // onNode needs exactly one match, so settings must have a single toggleable node.
        ui.onNode(isToggleable()).performClick()
        ui.shows(expect)
        ui.click("Назад"); ui.click("Заблокировать")
    }

    @Test fun biometricQuickUnlockOnAndOff() {
        launch().use {
            ui.createVault("master pass")
            switchBiometricsThenLock("Биометрия включена")
            ui.click("Войти по биометрии")
            // Runs queued main-thread work so the prompt exists before the shadow completes it.
            shadowOf(Looper.getMainLooper()).idle()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            ui.shows("Пока пусто — добавь первую запись")
            // Toggling again turns biometrics off, and the button leaves the lock screen.
            switchBiometricsThenLock("Биометрия отключена")
            ui.shows("Разблокировать")
            check(!ui.has("Войти по биометрии"))
        }
    }

    @Test fun changePasswordRefusalsAndSuccess() {
        launch().use {
            ui.createVault("old password")
            VaultEngine.addItem(VaultEngine.VaultItem("i1", "Mail", "alice", "pw", "", "")).getOrThrow()
            ui.click("Настройки")
            // Every call retypes all three fields, so no value carries over between attempts.
            fun change(current: String, new: String, repeat: String, expect: String) {
                ui.type("Текущий пароль", current); ui.type("Новый пароль", new); ui.type("Повторите пароль", repeat)
                ui.click("Сменить пароль"); ui.shows(expect)
            }
            // Order of checks: wrong current password, too short, mismatch, then success.
            change("not the one", "new password", "new password", "Неверный пароль")
            change("old password", "short", "short", "Минимум 8 символов")
            change("old password", "new password", "new passworD", "Пароли не совпадают")
            change("old password", "new password", "new password", "Пароль изменён")
            ui.click("Назад"); ui.click("Заблокировать")
            // The old password no longer opens the vault; the new one shows the item.
            ui.unlock("old password"); ui.shows("Неверный пароль")
            ui.unlock("new password"); ui.shows("Mail")
        }
    }

    @Test fun updateCheck() {
        try {
            launch().use {
                ui.createVault("master pass")
                ui.click("Настройки")
                ui.shows("Версия 0.1.14")
                // Code 15 is reported as no update, so the installed version code is 15 or higher.
                StubServer.publish(15, "0.1.14")
                ui.click("Проверить обновления")
                ui.shows("Обновлений нет")
                // Code 17 is newer and its name appears in the message.
                StubServer.publish(17, "0.1.16")
                ui.click("Проверить обновления")
                ui.shows("Доступно обновление: 0.1.16")
            }
        } finally {
            // Puts the manifest back to code 15 for the other tests.
            StubServer.publish(15, "0.1.14")
        }
    }
}
