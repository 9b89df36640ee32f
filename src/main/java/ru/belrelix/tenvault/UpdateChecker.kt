/*
 * Fetches a JSON manifest over HTTP and reports a build whose versionCode is higher than the
 * installed one, and it also remembers the version the user dismissed. check() does blocking
 * network I/O and is independent of the dismissal pair, which share one preferences entry.
 */
package ru.belrelix.tenvault

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

object UpdateChecker {

    private const val PREFS = "tenvault_updates"
    private const val KEY_DISMISSED = "dismissed_version_code"
    // The system property points the check at another host, such as the stand-in on this machine.
    private val MANIFEST_URL: String
        get() = System.getProperty("tenvault.update.url") ?: "https://downloads.example/android/latest.json"

    /**
     * Any code up to the last dismissed one counts as dismissed: after dismissing 12, codes 11 and
     * 12 return true and 13 returns false; with nothing stored the baseline is 0.
     */
    fun wasDismissed(context: Context, versionCode: Int): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val dismissed = prefs.getInt(KEY_DISMISSED, 0)
        return dismissed >= versionCode
    }

    /**
     * Overwrites rather than keeping the maximum, so dismissing a lower code after a higher one
     * lowers the threshold.
     */
    fun markDismissed(context: Context, versionCode: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_DISMISSED, versionCode)
            .apply()
    }

    fun currentVersionName(): String = BuildConfig.VERSION_NAME

    fun currentVersionCode(): Int = BuildConfig.VERSION_CODE

    /**
     * Returns null for a non-200 status, an unparsable body, a network error or a manifest that is
     * not newer; once a connection is opened, finally disconnects it.
     */
    fun check(): UpdateInfo? {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(MANIFEST_URL)
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TimeUnit.SECONDS.toMillis(6).toInt()
                readTimeout = TimeUnit.SECONDS.toMillis(6).toInt()
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null

            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // A missing versionCode reads as 0, so the comparison below rejects it for any
            // positive installed code.
            val versionCode = json.optInt("versionCode", 0)
            // Only a strictly newer versionCode than the installed build counts as an update.
            if (versionCode <= currentVersionCode()) return null

            UpdateInfo(
                versionCode = versionCode,
                versionName = json.optString("versionName", ""),
                apkUrl = json.optString("apk", ""),
                notes = json.optString("notes", "")
            )
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
