/*
 * Covers the lock-side screens: creating a vault, unlocking, importing by pairing link, the update
 * dialog shown at start, and the English locale. Each test drives MainActivity through the shared
 * helpers. Restarts and reinstalls are used to check what survives a new process or a data wipe.
 */
package ru.belrelix.tenvault

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
class LockScreensTest {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun createRefusesShortAndMismatchedPasswords() {
        launch().use {
            // Five characters, under the 8 required.
            ui.type("Мастер-пароль", "short"); ui.type("Повторите пароль", "short"); ui.click("Создать")
            ui.shows("Минимум 8 символов")
            // The two entries differ only in letter case, so the comparison is case-sensitive.
            ui.type("Мастер-пароль", "long enough"); ui.type("Повторите пароль", "long enougH"); ui.click("Создать")
            ui.shows("Пароли не совпадают")
            // Only the repeat is retyped; the first field keeps "long enough".
            ui.type("Повторите пароль", "long enough"); ui.click("Создать")
            ui.shows("Пока пусто — добавь первую запись")
        }
    }

    @Test fun unlockLockAndRestart() {
        var app = launch()
        ui.createVault("master pass")
        // Added through the engine while unlocked; seeing it after the restart shows it was
        // stored.
        VaultEngine.addItem(VaultEngine.VaultItem("i1", "Mail", "alice", "pw", "", "")).getOrThrow()
        ui.click("Заблокировать")
        ui.unlock("wrong pass")
        ui.shows("Неверный пароль")
        // The restart drops the unlocked state but keeps the vault.
        app = app.restart()
        ui.unlock("master pass")
        ui.shows("Mail")
        app.close()
    }

    @Test fun importByPairLinkWithBadAndGoodInput() {
        var app = launch()
        ui.createVault("phone pass")
        // Made on the first install with vault key vk-import, before the reinstall wipes it.
        val code = VaultEngine.buildPairingCode("vk-import")!!
        // Closed at once so the next launch arrives as a VIEW intent carrying the link.
        app = app.reinstall().also { it.close() }
        app = launch(code)
        ui.shows("Импорт хранилища по коду")
        // Only the password is typed here, so the code field must already hold the link.
        ui.type("Мастер-пароль (от компьютера)", "wrong pass"); ui.click("Импортировать")
        ui.shows("Неверный пароль или код")
        // A broken code with the right password is refused with the same message.
        ui.type("Код или ссылка tenvault://pair/...", "tenvault://pair/broken"); ui.type("Мастер-пароль (от компьютера)", "phone pass")
        ui.click("Импортировать")
        ui.shows("Неверный пароль или код")
        ui.type("Код или ссылка tenvault://pair/...", code); ui.click("Импортировать")
        ui.shows("Пока пусто — добавь первую запись")
        // The vault key carried inside the code is saved.
        assertEquals("vk-import", SyncClient.vaultKey(appContext))
        app.close()
    }

    @Test fun updateDialogShowsUntilDismissed() {
        // SettingsTest reports no update for code 15, so 16 counts as newer.
        StubServer.publish(16, "0.1.15")
        try {
            var app = launch()
            ui.createVault("master pass")
            // The dialog is expected after a restart, not on the launch where the vault was made.
            app = app.restart()
            ui.shows("Доступно обновление 0.1.15")
            ui.click("Скачать")
            val opened = shadowOf(appContext as Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("${StubServer.url}/tv.apk", opened.dataString)
            // Downloading does not dismiss it; it comes back on the next start.
            app = app.restart()
            ui.shows("Доступно обновление 0.1.15")
            ui.click("Позже")
            app = app.restart()
            ui.shows("Разблокировать")
            // Gives the check off the main thread time to finish, so the absence is a real result.
            Thread.sleep(500); ui.waitForIdle()
            assertFalse(ui.has("Доступно обновление"))
            app.close()
        } finally {
            // Restores code 15 so other tests on the shared server see no update.
            StubServer.publish(15, "0.1.14")
        }
    }

    /**
     * Runs with the device language set to English.
     */
    @Config(qualifiers = "en")
    @Test fun englishDeviceGetsEnglishScreens() {
        launch().use {
            ui.shows("Create vault")
            ui.type("Master password", "short"); ui.click("Create")
            ui.shows("At least 8 characters")
        }
    }
}
