/*
 * Keeps the vault master password encrypted on the device so quick unlock can recover it. enroll
 * encrypts the password with an AES-GCM key held in the Android Keystore and stores the IV
 * followed by the ciphertext as one Base64 string in private SharedPreferences. decryptCipher
 * builds a decrypting cipher from the stored IV, and decryptPassword or decryptStoredPassword use
 * such a cipher to recover the text. showPrompt only reports whether the user confirmed and hands
 * no cipher to the prompt. disable removes both the stored blob and the key.
 */
package ru.belrelix.tenvault

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Быстрая разблокировка vault.
 *
 * Мастер-пароль шифруется AES-GCM ключом, сгенерированным в AndroidKeystore,
 * и хранится в SharedPreferences как Base64(iv + шифротекст).
 */
object BiometricHelper {

    private const val KEYSTORE = "AndroidKeyStore"
    /**
     * The single alias used by enroll, both decrypt paths and disable, so they all reach the same
     * key.
     */
    private const val KEY_ALIAS = "tenvault_biometric_key2"
    private const val PREFS = "tenvault_biometric"
    private const val PREF_PASSWORD = "password_blob"

    /** Доступна ли биометрия прямо сейчас (не требует доп. проверки). */
    fun isBiometricAvailable(context: Context): Boolean {
        val bm = BiometricManager.from(context)
        // Either strong biometrics or the device PIN, pattern or password counts, the same
        // combination showPrompt allows.
        val can = bm.canAuthenticate(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
        return can == BiometricManager.BIOMETRIC_SUCCESS
    }

    /** Включена ли быстрая разблокировка (ключ есть И биометрия доступна). */
    fun isEnrolled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Both conditions must hold: a stored blob on a device whose biometrics became unavailable
        // still reports false.
        return prefs.contains(PREF_PASSWORD) && isBiometricAvailable(context)
    }

    /**
     * The AndroidKeyStore must be loaded with a null parameter before any entry can be read or
     * deleted.
     */
    private fun keyStore(): KeyStore =
        KeyStore.getInstance(KEYSTORE).apply { load(null) }

    private fun existingKey(): SecretKey? {
        val ks = keyStore()
        // The safe cast yields null both when the alias is absent and when the entry is not a
        // secret key.
        val entry = ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
        return entry?.secretKey
    }

    private fun createKey(): SecretKey {
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        kg.init(spec)
        return kg.generateKey()
    }

    /**
     * Включить быструю разблокировку: сохранить мастер-пароль,
     * зашифрованным ключом из Keystore.
     * [onDone] получает (успех, текст ошибки-или-null) с реальным
     * исключением — чтобы диагностировать, почему не включилось.
     */
    fun enroll(context: Context, masterPassword: String, onDone: (Boolean, String?) -> Unit) {
        try {
            val key = existingKey() ?: createKey()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the provider generates a fresh one on each enroll; the decrypt
            // paths assume it is 12 bytes long.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val ct = cipher.doFinal(masterPassword.toByteArray(Charsets.UTF_8))
            // Layout is IV then ciphertext with the 16-byte tag appended; an 8-byte UTF-8 password
            // gives 12 + 8 + 16 = 36 bytes, or 48 Base64 characters.
            val blob = cipher.iv + ct
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_PASSWORD, Base64.encodeToString(blob, Base64.NO_WRAP))
                .apply()
            // apply() writes in the background, so onDone runs before the blob is necessarily on
            // disk.
            onDone(true, null)
        } catch (e: Exception) {
            Log.e("TenVaultBio", "enroll failed", e)
            // The message has the form "ExceptionClass: message" so the caller can show the real
            // cause.
            onDone(false, "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** Выключить быструю разблокировку и удалить ключ/данные. */
    fun disable(context: Context) {
        // clear() empties the whole preferences file, not only the password entry.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        try {
            // A failed key deletion is ignored; the blob is already gone, so isEnrolled returns
            // false either way.
            keyStore().deleteEntry(KEY_ALIAS)
        } catch (_: Exception) {}
    }

    /**
     * Расшифровать сохранённый пароль через [cipher]. Возвращает null при
     * любой ошибке (ключа нет, данных нет и т.п.).
     */
    fun decryptPassword(context: Context, cipher: Cipher): String? {
        return try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val blob64 = prefs.getString(PREF_PASSWORD, null) ?: return null
            val blob = Base64.decode(blob64, Base64.NO_WRAP)
            // The 12-byte split mirrors the layout written by enroll; a blob shorter than 12 bytes
            // throws and yields null.
            val iv = blob.copyOfRange(0, 12)
            val ct = blob.copyOfRange(12, blob.size)
            // If the key is missing, a new key is created that cannot match the stored data, so
            // doFinal fails and null is returned.
            cipher.init(Cipher.DECRYPT_MODE, existingKey() ?: createKey(), GCMParameterSpec(128, iv))
            // doFinal checks the 128-bit GCM tag; a wrong key or altered data throws and ends in
            // null.
            val plain = cipher.doFinal(ct)
            String(plain, Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    /** Расшифровать сохранённый пароль через [decryptCipher]; null при ошибке. */
    fun decryptStoredPassword(context: Context): String? = try {
        // A null cipher skips decryption, and a null from either step is returned unchanged.
        decryptCipher(context)?.let { decryptPassword(context, it) }
    } catch (_: Exception) { null }

    /**
     * Cipher для BiometricPrompt с ключом из Keystore.
     * Возвращает null если быстрого входа нет/ошибка.
     */
    fun decryptCipher(context: Context): Cipher? = try {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This return exits the whole function from inside the try expression when nothing is
        // stored.
        val blob64 = prefs.getString(PREF_PASSWORD, null) ?: return null
        val blob = Base64.decode(blob64, Base64.NO_WRAP)
        val iv = blob.copyOfRange(0, 12)
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, existingKey() ?: createKey(), GCMParameterSpec(128, iv))
        }
    } catch (_: Exception) { null }

    /**
     * Показать системный BiometricPrompt.
     * [onSuccess] вызывается после подтверждения (главный поток),
     * [onError] получает текст ошибки.
     */
    fun showPrompt(
        activity: FragmentActivity,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val executor = ContextCompat.getMainExecutor(activity)
        // Callbacks run on the main thread. Single failed attempts do not reach onError; only
        // terminal errors such as cancellation do.
        val prompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // Здесь только уведомляем о подтверждении.
                onSuccess()
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onError(errString.toString())
            }
        })

        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Разблокировать TenVault")
            .setSubtitle("Подтвердите биометрию")
            .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
            .build()

        // No CryptoObject is passed, so confirming does not unlock any cipher.
        prompt.authenticate(info)
    }
}
