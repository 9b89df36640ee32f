/*
 * Talks to the agent server for this device by sending JSON POST requests to an endpoint built
 * from the sync base URL. The base URL, device id and token come from SyncClient.credentials. Each
 * public method sends one action and reads a JSON reply through post. The two list methods return
 * an empty list when credentials are missing and throw IOException when there is no reply or a
 * refusal. decide turns every failure into false.
 */
package ru.belrelix.tenvault

import android.content.Context
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Клиент к серверным эндпоинтам tenvault/agent/api.php. */
object AgentClient {

    /**
     * One pending request, built from one object in the "requests" array; a missing created_at
     * becomes 0 through optLong.
     */
    data class AgentRequest(val id: String, val secret: String, val agent: String, val createdAt: Long)
    /**
     * One active grant from the "grants" array; a missing expires_at becomes 0.
     */
    data class AgentGrant(val secret: String, val agent: String, val expiresAt: Long)

    private const val ENDPOINT = "/tenvault/agent/api.php"

    /**
     * Cuts the sync base at its first "/tenvault/sync" and appends ENDPOINT, so
     * "base/tenvault/sync/v1" becomes "base/tenvault/agent/api.php"; if the marker is absent, the
     * whole base is kept.
     */
    private fun baseUrl(syncBase: String): String =
        syncBase.trimEnd(*charArrayOf()).substringBefore("/tenvault/sync").trimEnd(*charArrayOf()) + ENDPOINT

    /**
     * Returns null when credentials are missing, on any exception, or when the body is not valid
     * JSON. A non-2xx reply is still parsed from errorStream, so the server's JSON error reaches
     * the callers.
     */
    private fun post(context: Context, payload: JSONObject): JSONObject? {
        val (base, _, _) = SyncClient.credentials(context) ?: return null
        val conn = (URL(baseUrl(base)).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 12000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            // The payload is written before responseCode is read, because reading responseCode is
            // what sends the request and waits for the reply.
            conn.outputStream.use { it.write(payload.toString().toByteArray()) }
            val code = conn.responseCode
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            return JSONObject(body)
        } catch (e: Exception) {
            // Любая сетевая ошибка или невалидный JSON — нет ответа
            return null
        } finally {
            // Runs on every path, including early returns and exceptions, so the connection is
            // always released.
            conn.disconnect()
        }
    }

    /** Ожидающие запросы агентов на этот девайс. */
    fun listPending(context: Context): List<AgentRequest> {
        // Missing credentials count as nothing pending, not as an error; the worker relies on this
        // to avoid retrying.
        val (_, deviceId, token) = SyncClient.credentials(context) ?: return emptyList()
        val res = post(context, JSONObject()
            .put("action", "list_pending").put("device_id", deviceId).put("token", token))
            ?: throw IOException("сервер агентов не ответил")
        if (!res.optBoolean("", false)) throw IOException("сервер агентов отказал")
        val arr = res.optJSONArray("requests") ?: return emptyList()
        // Entries that are not JSON objects are skipped rather than failing the whole list.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            AgentRequest(o.optString(""), o.optString("secret"),
                o.optString("agent"), o.optLong("created_at"))
        }
    }

    /** Решить запрос агента: approve=true — выдать доступ. */
    fun decide(context: Context, requestId: String, approve: Boolean): Boolean {
        // No reply and a refusal both come back as false, so the caller cannot tell them apart.
        val (_, deviceId, token) = SyncClient.credentials(context) ?: return false
        val res = post(context, JSONObject()
            .put("action", "decide").put("device_id", deviceId).put("token", token)
            .put("request_id", requestId)
            .put("decision", if (approve) "approve" else "deny")) ?: return false
        return res.optBoolean("", false)
    }

    /** Активные выданные агентам гранты для этого устройства. */
    fun listGrants(context: Context): List<AgentGrant> {
        val (_, deviceId, token) = SyncClient.credentials(context) ?: return emptyList()
        val res = post(context, JSONObject()
            .put("action", "list_grants").put("device_id", deviceId).put("token", token))
            ?: throw IOException("сервер агентов не ответил")
        if (!res.optBoolean("", false)) throw IOException("сервер агентов отказал")
        val arr = res.optJSONArray("grants") ?: return emptyList()
        // As in listPending, elements that are not objects are dropped.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            AgentGrant(o.optString("secret"), o.optString("agent"),
                o.optLong("expires_at"))
        }
    }
}
