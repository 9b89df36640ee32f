package ru.belrelix.tenvault

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL

/** Shared steps of the tests: the app as a user drives it, and the stand-in server. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Starts MainActivity as the launcher does, or with a VIEW link such as tenvault://pair/... */
fun launch(link: String? = null): ActivityScenario<MainActivity> =
    ActivityScenario.launch(Intent(appContext, MainActivity::class.java).apply {
        if (link != null) { action = Intent.ACTION_VIEW; data = Uri.parse(link) }
    })

/** A new process: the running activity ends, the app starts again from the launcher. */
fun ActivityScenario<MainActivity>.restart(link: String? = null): ActivityScenario<MainActivity> {
    close(); HostApp.restartProcess(); return launch(link)
}

/** As "Clear data" in the system settings: a fresh install of the app on the same device. */
fun ActivityScenario<MainActivity>.reinstall(): ActivityScenario<MainActivity> {
    close(); HostApp.restartProcess()
    File(appContext.filesDir, "vault.db").delete()
    for (p in listOf("tenvault_store", "tenvault_sync", "tenvault_biometric", "tenvault_updates"))
        appContext.getSharedPreferences(p, Context.MODE_PRIVATE).edit().clear().commit()
    AndroidKeyStoreStandIn.keys.clear()
    return launch()
}

fun ComposeTestRule.type(label: String, text: String) =
    onNode(hasText(label) and hasSetTextAction()).apply { runCatching { performScrollTo() } }
        .performTextReplacement(text)

fun ComposeTestRule.click(text: String) =
    onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()

fun ComposeTestRule.has(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Waits for a text, also one that work off the main thread brings. */
fun ComposeTestRule.shows(text: String, timeoutMs: Long = 15_000) {
    try { waitUntil(timeoutMs) { has(text) } } catch (e: ComposeTimeoutException) { throw AssertionError("no \"$text\" on screen", e) }
}

fun ComposeTestRule.createVault(password: String) {
    type("Мастер-пароль", password); type("Повторите пароль", password); click("Создать")
    shows("Заблокировать")
}

fun ComposeTestRule.unlock(password: String) {
    type("Мастер-пароль", password); click("Разблокировать")
}

/** Settings → Синхронизация against the stand-in server. */
fun ComposeTestRule.sync(vaultKey: String? = null) {
    click("Настройки")
    type("Сервер (URL)", StubServer.url)
    if (vaultKey != null) type("Ключ хранилища (vault key)", vaultKey)
    click("Синхронизировать")
    shows("(OK)")
}

/** The stand-in server of stubs/, started by the README's command on a free port of this machine. */
object StubServer {
    val url: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/server.py", "--port", "$port", "--data", "target/stub-data")
            .redirectErrorStream(true).redirectOutput(File("target/stub-server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) { if (runCatching { Socket("localhost", port).close() }.isSuccess) return@lazy "http://localhost:$port"; Thread.sleep(100) }
        error("stub server did not start")
    }

    /** Publishes a release: the update manifest that the app's update check reads. */
    fun publish(versionCode: Int, versionName: String) = call("PUT", "/android/latest.json",
        """{"versionCode":$versionCode,"versionName":"$versionName","apk":"$url/tv.apk","notes":"Fixes"}""")

    fun call(method: String, path: String, body: String? = null): String {
        val conn = URL(url + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) { conn.doOutput = true; conn.outputStream.use { it.write(body.toByteArray()) } }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }
}
