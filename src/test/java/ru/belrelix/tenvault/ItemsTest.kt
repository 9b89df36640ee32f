/*
 * Runs the item list as a user would through Compose: adding, searching, editing and deleting
 * items. Each step is checked on screen, across a restart, and in the rows VaultStore keeps. The
 * add and delete helpers both finish by waiting for "Поиск", so every following step starts from
 * the list screen. The purge test edits the vault database file directly between two processes.
 */
package ru.belrelix.tenvault

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class ItemsTest {
    @get:Rule val ui = createEmptyComposeRule()

    private fun add(title: String, login: String, password: String) {
        // Waiting for the form title first ensures its fields exist before typing.
        ui.click("Добавить"); ui.shows("Новая запись")
        ui.type("Название", title); ui.type("Логин", login); ui.type("Пароль", password)
        ui.click("Сохранить"); ui.shows("Поиск")
    }

    private fun delete(title: String) {
        ui.click(title); ui.click("Удалить"); ui.shows("Поиск")
    }

    @Test fun addSearchEditAndDelete() {
        // var because restart() returns a new scenario.
        var app = launch()
        ui.createVault("master pass")
        ui.shows("Пока пусто — добавь первую запись")
        add("Mail", "alice", "pw-1")
        add("Bank", "bob", "pw-2")
        ui.shows("Mail"); ui.shows("Bank")

        // "BAN" is expected to match "Bank", so search is a case-insensitive substring match.
        ui.type("Поиск", "BAN")
        ui.shows("Bank")
        assertFalse(ui.has("Mail"))
        // Clearing the box restores the full list before "Mail" is opened.
        ui.type("Поиск", "")

        ui.click("Mail"); ui.shows("Запись")
        ui.type("Логин", "alice2"); ui.click("Сохранить")
        // The edited login must show after a restart and unlock, so saving reached storage.
        app = app.restart()
        ui.unlock("master pass")
        ui.shows("alice2")
        assertTrue(VaultEngine.encryptedItems.size == 2)

        delete("Bank")
        ui.shows("Mail")
        assertFalse(ui.has("Bank"))
        // Deletion keeps a row flagged deleted instead of removing it.
        assertTrue(VaultStore.loadRevisions().any { it.deleted })
        app.close()
    }

    @Test fun startPurgesTombstonesOlderThan30Days() {
        var app = launch()
        ui.createVault("master pass")
        add("Mail", "alice", "pw-1"); add("Bank", "bob", "pw-2"); add("Shop", "carol", "pw-3")
        delete("Bank"); delete("Shop")
        // Destructuring needs at least two tombstones; `old` is whichever comes first in
        // loadRevisions order.
        val (old, fresh) = VaultStore.loadRevisions().filter { it.deleted }.map { it.id }
        // restartProcess closes VaultStore, so no app connection is open during the raw SQLite
        // edit.
        app.close(); HostApp.restartProcess()
        SQLiteDatabase.openDatabase(File(appContext.filesDir, "vault.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            // Moves deleted_at back 31 × 86400 = 2,678,400 seconds, one day past the 30-day limit.
            it.execSQL("UPDATE items SET deleted_at = deleted_at - 31 * 86400 WHERE id = ?", arrayOf(old))
        }
        app = launch()
        // Read before unlocking: the purge must already have happened at start.
        val rows = VaultStore.loadRevisions()
        assertEquals(setOf(fresh), rows.filter { it.deleted }.map { it.id }.toSet())
        // Only Mail is still live.
        assertEquals(1, rows.count { !it.deleted })
        ui.unlock("master pass"); ui.shows("Mail")
        app.close()
    }

    @Test fun emptyTitleIsRefused() {
        launch().use {
            ui.createVault("master pass")
            // Saving with an empty title.
            ui.click("Добавить"); ui.click("Сохранить")
            ui.shows("Укажите название")
            // Going back discards the form, and the list is still empty.
            ui.click("Назад")
            ui.shows("Пока пусто — добавь первую запись")
        }
    }
}
