/*
 * Keeps sync settings in one private preferences file and exchanges JSON with a sync server over
 * HTTP POST. sync() first makes sure a token exists, registering the device with the stored vault
 * key when none is saved, then pushes the given local records and pulls every record back. Later
 * calls read back the token and device id saved at registration, and changing the vault key clears
 * both so that the next sync registers again. sendVault is separate: it posts a prepared JSON
 * string to any URL and reports the outcome as a Result.
 */
package ru.belrelix.tenvault

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Клиент синхронизации TenVault.
 * Регистрация устройства по vault-ключу, затем push своих локальных записей
 * и pull всех записей с since=0.
 *
 * Вызывать sync() из фонового потока (сетевой).
 */
object SyncClient {

    private const val PREFS = "tenvault_sync"
    private const val PREF_URL = "server_url"
    private const val PREF_TOKEN = "token"
    private const val PREF_DEVICE_ID = "device_id"
    private const val PREF_VAULT_KEY = "vault_key"
    const val DEFAULT_URL = "http://127.0.0.1:8095"

    /**
     * Returns the stored address, or DEFAULT_URL when none was saved; here only a missing scheme
     * is added, while trailing slashes are removed only by setServerUrl.
     */
    fun serverUrl(context: Context): String {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PREF_URL, null) ?: DEFAULT_URL
        // адрес без схемы дополняем до http://
        return if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "http://$raw"
    }

    fun credentials(context: Context): Triple<String, String, String>? {
        // (base, deviceId, token)
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val did = p.getString(PREF_DEVICE_ID, "") ?: ""
        val tok = p.getString(PREF_TOKEN, "") ?: ""
        // A blank device id or token means the device is not registered yet, so callers get null
        // rather than partial credentials.
        if (did.isEmpty() || tok.isEmpty()) return null
        return Triple(serverUrl(context), did, tok)
    }

    fun vaultKey(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PREF_VAULT_KEY, null)
            ?.trim()
            .orEmpty()
    }

    // Пишем ключ и сбрасываем токен только при реальной смене ключа.
    fun setVaultKey(context: Context, key: String) {
        val v = key.trim()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Compares the trimmed new key with the stored value, so setting " abc " over a stored
        // "abc" keeps the current registration.
        if (prefs.getString(PREF_VAULT_KEY, null) == v) return // без сброса токена
        // Removing both the token and the device id makes the next sync() register anew under the
        // new key.
        prefs.edit()
            .putString(PREF_VAULT_KEY, v)
            .remove(PREF_TOKEN) // сменился ключ → перерегать устройство
            .remove(PREF_DEVICE_ID)
            .apply()
    }

    fun setServerUrl(context: Context, url: String) {
        var v = url.trim().trimEnd('/')
        if (!v.startsWith("http://") && !v.startsWith("https://")) v = "http://$v"
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_URL, v)
            .apply()
    }

    data class PushItem(val id: String, val version: Long, val nonceB64: String, val ciphertextB64: String, val deleted: Boolean)

    data class SyncResult(val pushed: Int, val remote: List<PushItem>, val message: String)

    /**
     * Pushes before it pulls and never throws for server problems: registration or push failure
     * returns pushed 0, a pull failure returns the number of items sent, and each case carries a
     * message instead of records.
     */
    fun sync(context: Context, deviceName: String, items: List<PushItem>): SyncResult {
        val token = ensureRegistered(context, deviceName)
            ?: return SyncResult(0, emptyList(), "Не удалось зарегистрировать устройство")
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * Read after ensureRegistered, so a device id saved during this call's registration is
         * already visible here, because apply updates the in-memory preferences at once.
         */
        val deviceId = prefs.getString(PREF_DEVICE_ID, "") ?: ""

        val pushArr = JSONArray()
        for (it in items) {
            pushArr.put(JSONObject().apply {
                put("id", it.id); put("version", it.version)
                put("nonce_b64", it.nonceB64); put("ciphertext_b64", it.ciphertextB64)
                put("deleted", it.deleted)
            })
        }
        // push своих локальных (если не пусто)
        val push = if (pushArr.length() > 0) {
            // The token goes both into the JSON body and into the Authorization header.
            post(context, "/v1/sync/push", JSONObject().put("device_id", deviceId).put("token", token).put("items", pushArr), token)
        } else null
        /**
         * push is null either because nothing was sent or because the request failed; only the
         * second case stops the sync here.
         */
        if (pushArr.length() > 0 && push == null) {
            return SyncResult(0, emptyList(), "Push не удался")
        }

        // pull всего новее since=0
        val pull = post(context, "/v1/sync/pull", JSONObject().put("device_id", deviceId).put("token", token).put("since", 0), token)
            ?: return SyncResult(pushArr.length(), emptyList(), "Pull не удался")
        /**
         * Pull asks with since=0, so the server is asked for all records, not only those changed
         * since the last sync; a response without an items array yields an empty remote list.
         */
        val arr = pull.optJSONArray("items")
        val remote = mutableListOf<PushItem>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Missing fields fall back to empty strings, version 1 and not deleted.
                remote.add(PushItem(o.optString("id"), o.optLong("version", 1), o.optString("nonce_b64"), o.optString("ciphertext_b64"), o.optBoolean("deleted", false)))
            }
        }
        return SyncResult(pushArr.length(), remote, "OK")
    }

    private fun ensureRegistered(context: Context, deviceName: String): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(PREF_TOKEN, null)
        // A stored token is reused without any network call.
        if (!existing.isNullOrBlank()) return existing
        val vk = vaultKey(context)
        val payload = JSONObject().put("device_name", deviceName)
        if (vk.isNotEmpty()) payload.put("vault_key", vk)
        val reg = post(context, "/v1/device/register", payload, null) ?: return null
        val token = reg.optString("token")
        val deviceId = reg.optString("device_id")
        // Both values are required; a reply that lacks either counts as a failed registration, and
        // nothing is stored.
        if (token.isBlank() || deviceId.isBlank()) return null
        prefs.edit().putString(PREF_TOKEN, token).putString(PREF_DEVICE_ID, deviceId).apply()
        return token
    }

    /** Отправляет JSON целиком POST-ом на url. Возвращает тело ответа или ошибку. */
    fun sendVault(url: String, payloadJson: String): Result<String> = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(payloadJson.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // Non-2xx responses are read from the error stream so that the server's text can go into
        // the failure message.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body = if (stream == null) {
            // With no body to read, a non-2xx code still becomes a failure through the exception
            // thrown by check, which the catch turns into Result.failure.
            check(code in 200..299) { "HTTP $code" }
            "HTTP $code"
        } else {
            val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).readText()
            check(code in 200..299) { "HTTP $code: $text" }
            text
        }
        Result.success(body)
    } catch (e: Throwable) {
        Result.failure(e)
    }

    private fun post(context: Context, path: String, body: JSONObject, token: String?): JSONObject? {
        return try {
            val conn = (URL(serverUrl(context) + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // Returns null for a missing body or a non-2xx code, and, through the catch, for a
            // body that is not a JSON object, so callers only have to test for null.
            val text = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText() } ?: return null
            if (code in 200..299) JSONObject(text) else null
        } catch (e: Exception) {
            Log.e("TenVaultSync", "POST $path failed", e)
            null
        }
    }
}
