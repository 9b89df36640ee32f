/*
 * Checks sync through the stub server between installs, using reinstall() on the same device. It
 * reads the transfer code from the settings dialog and sends the vault bundle to a URL. It also
 * tests when SyncClient keeps or drops the device's registration. Installs after the first get the
 * vault key and password only from the transfer code.
 */
package ru.belrelix.tenvault

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class SyncTest {
    @get:Rule val ui = createEmptyComposeRule()

    private fun item(id: String, title: String) = VaultEngine.VaultItem(id, title, "login", "pw", "", "")

    /** Settings → Код переноса: the code as the dialog shows it. */
    private fun transferCode(): String {
        ui.click("Код переноса")
        ui.onNodeWithContentDescription("Код переноса").assertExists()
        // fetchSemanticsNode fails unless exactly one node matches.
        val code = ui.onNodeWithText("tenvault://pair/", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        ui.click("Закрыть")
        return code
    }

    /**
     * Wipes the data, then imports through "Уже есть хранилище" with the first install's password;
     * "Заблокировать" showing means the vault is open.
     */
    private fun importOnNewInstall(app: androidx.test.core.app.ActivityScenario<MainActivity>, code: String) =
        app.reinstall().also {
            ui.click("Уже есть хранилище")
            ui.type("Код или ссылка tenvault://pair/...", code); ui.type("Мастер-пароль (от компьютера)", "shared pass")
            ui.click("Импортировать"); ui.shows("Заблокировать")
        }

    @Test fun twoInstallsShareItemsEditsAndDeletions() {
        var app = launch()
        ui.createVault("shared pass")
        VaultEngine.addItem(item("a", "Alpha")).getOrThrow()
        VaultEngine.addItem(item("b", "Beta")).getOrThrow()
        // A random vault key, since the stub server keeps its data in target/stub-data between
        // runs.
        ui.sync("vk-" + UUID.randomUUID())
        ui.shows("Отправлено: 2, получено: 0, удалено: 0 (OK)")
        val code = transferCode()

        app = importOnNewInstall(app, code)
        // No key is typed here; this install got it from the code, and the two items arrive.
        ui.sync()
        ui.shows("Отправлено: 0, получено: 2, удалено: 0 (OK)")
        ui.click("Назад"); ui.shows("Alpha")
        // An edit and a deletion to be pushed together.
        ui.click("Beta"); ui.type("Название", "Beta 2"); ui.click("Сохранить")
        ui.click("Alpha"); ui.click("Удалить")
        ui.sync()
        // Both the edit and the tombstone count as sent.
        ui.shows("Отправлено: 2, получено: 0, удалено: 0 (OK)")

        app = importOnNewInstall(app, code)
        ui.sync()
        // Only "Beta 2" arrives; this fresh install holds no Alpha, so the deletion count stays 0.
        ui.shows("Отправлено: 0, получено: 1, удалено: 0 (OK)")
        ui.click("Назад"); ui.shows("Beta 2")
        assertFalse(ui.has("Alpha"))
        app.close()
    }

    @Test fun sendToPcDeliversTheBundleOrShowsTheError() {
        launch().use {
            ui.createVault("master pass")
            VaultEngine.addItem(item("a", "Alpha")).getOrThrow()
            ui.click("Настройки"); ui.click("Отправить на ПК")
            ui.type("URL", StubServer.url + "/pair-listen"); ui.click("Отправить")
            ui.shows("Отправлено на ПК")
            // GET returns the bundle just delivered to /pair-listen.
            val bundle = JSONObject(StubServer.call("GET", "/pair-listen"))
            // The bundle carries the vault's salt and the items by id.
            assertEquals(JSONObject(VaultEngine.metaJson!!).getString("salt_b64"), bundle.getString("salt_b64"))
            assertEquals("a", bundle.getJSONArray("items").getJSONObject(0).getString("id"))

            // The port of a socket that is already closed, so the connection fails; only the
            // message prefix is checked.
            val closed = ServerSocket(0).use { it.localPort }
            ui.type("URL", "http://localhost:$closed/pair-listen"); ui.click("Отправить")
            ui.shows("Ошибка отправки: ")

            // A server that answers every path with status 500 and no body.
            val failing = HttpServer.create(InetSocketAddress("localhost", 0), 0)
            failing.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
            failing.start()
            ui.type("URL", "http://localhost:${failing.address.port}/pair-listen"); ui.click("Отправить")
            ui.shows("Ошибка отправки: HTTP 500")
            failing.stop(0)
        }
    }

    @Test fun onlyANewVaultKeyRegistersTheDeviceAgain() {
        // Uses SyncClient directly, without the UI.
        SyncClient.setServerUrl(appContext, StubServer.url)
        SyncClient.setVaultKey(appContext, "vk-a")
        // The first sync with an empty list registers the device.
        assertEquals("OK", SyncClient.sync(appContext, "phone", emptyList()).message)
        val registered = SyncClient.credentials(appContext)
        // Surrounding spaces do not count as a new key; the credentials are kept.
        SyncClient.setVaultKey(appContext, " vk-a ")
        assertEquals(registered, SyncClient.credentials(appContext))
        SyncClient.setVaultKey(appContext, "vk-b")
        // A different key clears the credentials, so the next sync registers again.
        assertNull(SyncClient.credentials(appContext))
    }
}
