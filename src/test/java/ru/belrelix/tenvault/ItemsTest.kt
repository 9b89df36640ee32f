package ru.belrelix.tenvault

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class ItemsTest {
    @get:Rule val ui = createEmptyComposeRule()

    private fun add(title: String, login: String, password: String) {
        ui.click("Добавить"); ui.shows("Новая запись")
        ui.type("Название", title); ui.type("Логин", login); ui.type("Пароль", password)
        ui.click("Сохранить"); ui.shows("Поиск")
    }

    @Test fun addSearchEditAndDelete() {
        var app = launch()
        ui.createVault("master pass")
        ui.shows("Пока пусто — добавь первую запись")
        add("Mail", "alice", "pw-1")
        add("Bank", "bob", "pw-2")
        ui.shows("Mail"); ui.shows("Bank")

        ui.type("Поиск", "BAN")
        ui.shows("Bank")
        assertFalse(ui.has("Mail"))
        ui.type("Поиск", "")

        ui.click("Mail"); ui.shows("Запись")
        ui.type("Логин", "alice2"); ui.click("Сохранить")
        app = app.restart()
        ui.unlock("master pass")
        ui.shows("alice2")
        assertTrue(VaultEngine.encryptedItems.size == 2)

        ui.click("Bank"); ui.click("Удалить")
        ui.shows("Mail")
        assertFalse(ui.has("Bank"))
        assertTrue(VaultStore.loadRevisions().any { it.deleted })
        app.close()
    }

    @Test fun emptyTitleIsRefused() {
        launch().use {
            ui.createVault("master pass")
            ui.click("Добавить"); ui.click("Сохранить")
            ui.shows("Укажите название")
            ui.click("Назад")
            ui.shows("Пока пусто — добавь первую запись")
        }
    }
}
