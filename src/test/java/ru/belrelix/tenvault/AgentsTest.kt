/*
 * UI and worker tests for agent secret requests. ask plays the agent and posts requests for this
 * device to the stub server, and the tests approve or deny them on the agents screen and check the
 * resulting grants. The last test checks that the background poll worker posts a notification.
 * Each test first creates a vault and syncs with a random vault key so that the device has
 * credentials, which ask needs.
 */
package ru.belrelix.tenvault

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.net.ServerSocket
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class AgentsTest {
    @get:Rule val ui = createEmptyComposeRule()

    /** An agent asks this device for a secret, as agents call the agent API. */
    private fun ask(agent: String, secret: String) {
        // The !! throws when the device has no sync credentials, so registeredDevice must run
        // first.
        val deviceId = SyncClient.credentials(appContext)!!.second
        StubServer.call("POST", "/tenvault/agent/api.php", JSONObject().put("action", "request")
            .put("device_id", deviceId).put("agent", agent).put("secret", secret).toString())
    }

    private fun registeredDevice() {
        ui.createVault("master pass")
        // A fresh random key keeps each test's records and requests apart.
        ui.sync("vk-" + UUID.randomUUID())
        ui.click("Назад")
    }

    @Test fun approveOneDenyOneAndSeeTheGrant() {
        launch().use {
            registeredDevice()
            ask("bot-a", "Mail"); ask("bot-b", "Bank")
            ui.click("Агенты")
            ui.shows("Запросы (2)"); ui.shows("просит секрет «Bank»")
            // Approves the first listed request; the list still showing Bank afterwards shows that
            // the approved one was the Mail request.
            ui.onAllNodes(hasText("Отправить") and hasClickAction())[0].performClick()
            ui.shows("Запросы (1)"); ui.shows("просит секрет «Bank»")
            ui.shows("Отправлено агенту")
            ui.click("Отклонить")
            ui.shows("Запросы (0)")
            ui.shows("Отклонено")
            ui.shows("Аренды (1)"); ui.click("Аренды (1)")
            // A grant approved moments ago shows 59 minutes left.
            ui.shows("Mail"); ui.shows("bot-a"); ui.shows("осталось: 59 мин")
            // The port belongs to a socket that is closed at once, so the refresh cannot reach a
            // server; the grant list loaded earlier must stay visible next to the error.
            SyncClient.setServerUrl(appContext, "http://localhost:" + ServerSocket(0).use { it.localPort })
            ui.onNodeWithContentDescription("Обновить").performClick()
            ui.shows("Ошибка загрузки: сервер агентов не ответил"); ui.shows("Аренды (1)"); ui.shows("bot-a")
            ui.onNodeWithContentDescription("Назад").performClick(); ui.shows("Поиск")
        }
    }

    @Test fun twoGrantsOfOneSecretAreListed() {
        launch().use {
            registeredDevice()
            ask("bot-a", "Mail"); ask("bot-a", "Mail")
            // Both approved within a few milliseconds, so the grants expire in the same second.
            AgentClient.listPending(appContext).forEach { AgentClient.decide(appContext, it.id, true) }
            ui.click("Агенты"); ui.shows("Аренды (2)"); ui.click("Аренды (2)")
            ui.shows("осталось: 59 мин")
        }
    }

    @Test fun pollWorkerNotifiesOnlyWhenRequestsArePending() {
        launch().use { registeredDevice() }
        // Registration must have enqueued exactly one unique poll job under this name.
        assertEquals(1, WorkManager.getInstance(appContext).getWorkInfosForUniqueWork("tenvault_agent_poll").get().size)
        val nm = shadowOf(appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val worker = TestListenableWorkerBuilder<AgentPollWorker>(appContext).build()
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
        // With no pending requests the worker succeeds and posts nothing.
        assertTrue(nm.allNotifications.isEmpty())
        ask("bot-c", "Wifi")
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
        assertEquals("bot-c просит секрет «Wifi", nm.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
    }
}
