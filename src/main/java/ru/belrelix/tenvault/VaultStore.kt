/*
 * Keeps an encrypted SQLite database of opaque item strings plus one metadata string. The database
 * password is 32 random bytes. It is stored in shared preferences only in AES-GCM-wrapped form,
 * under a key held in AndroidKeyStore; dbPassphrase unwraps it, or creates it on first run. init
 * must run first to set the context and load the native libraries. Every public method then calls
 * open, which does nothing once a handle exists and reopens lazily after close.
 */
package ru.belrelix.tenvault

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import net.sqlcipher.database.SQLiteDatabase

/**
 * Локальное хранилище на SQLCipher (AES-зашифрованный файл).
 * Парольная фраза БД — 32 случайных байта, обёрнутые ключом из AndroidKeyStore
 * (AES-GCM).
 */
object VaultStore {
    private const val DB_NAME = "vault.db"
    private const val PREFS = "tenvault_store"
    private const val PREF_DB_PASS = "db_pass_enc"
    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "tenvault_db_key"

    /**
     * Set only in init; any store call made before init fails because this lateinit property is
     * still unset.
     */
    private lateinit var appContext: Context
    /**
     * Null until open succeeds and again after close; every public method routes through open to
     * repopulate it.
     */
    private var db: SQLiteDatabase? = null

    /** Подгрузить нативные либы SQLCipher и открыть БД. */
    fun init(context: Context) {
        appContext = context.applicationContext
        SQLiteDatabase.loadLibs(appContext)
        open()
    }

    // --- ключ с защитой устройством -------------------------------------

    private fun keystoreKey(): SecretKey {
        // load(null) initialises the provider; an existing entry under the alias is reused, so the
        // same key can unwrap the passphrase stored on earlier runs.
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        // GCM with no padding matches the "AES/GCM/NoPadding" transformation used in dbPassphrase.
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        kg.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return kg.generateKey()
    }

    private fun dbPassphrase(): ByteArray {
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The stored value is Base64 without line breaks of a 12-byte IV followed by the
        // ciphertext with its 16-byte tag.
        val stored = prefs.getString(PREF_DB_PASS, null)
        val key = keystoreKey()
        if (stored != null) {
            val blob = Base64.decode(stored, Base64.NO_WRAP) // iv(12) + ciphertext
            val iv = blob.copyOfRange(0, 12)
            val ct = blob.copyOfRange(12, blob.size)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length must match the default used when wrapping; doFinal throws if
            // the blob or the key does not match.
            c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            return c.doFinal(ct)
        }
        // First run: a fresh random passphrase is generated and wrapped.
        val pass = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the provider picks one and it is read back through c.iv; the
        // decrypt path assumes it is 12 bytes. For a 32-byte pass the blob is 12 + 32 + 16 = 60
        // bytes.
        c.init(Cipher.ENCRYPT_MODE, key)
        val blob = c.iv + c.doFinal(pass)
        // commit writes before the pass is used to open the database, so a killed process cannot
        // leave a database whose passphrase was never stored.
        prefs.edit().putString(PREF_DB_PASS, Base64.encodeToString(blob, Base64.NO_WRAP)).commit()
        return pass
    }

    // --- БД ---------------------------------------------------------------

    private fun open() {
        // Makes open idempotent, so the passphrase is unwrapped only once per open handle.
        if (db != null) return
        val file = File(appContext.filesDir, DB_NAME)
        // SQLCipher берёт пароль как строку; ISO_8859_1 переводит байты в символы 1-в-1.
        val pass = String(dbPassphrase(), Charsets.ISO_8859_1)
        db = SQLiteDatabase.openOrCreateDatabase(file, pass, null)
        db?.execSQL(
            "CREATE TABLE IF NOT EXISTS vault_meta (id INTEGER PRIMARY KEY CHECK (id = 1), meta TEXT NOT NULL)"
        )
        // Старые БД без колонки deleted или с enc NOT NULL надо мигрировать:
        // пересоздать items, сохранив данные.
        db?.execSQL(
            "CREATE TABLE IF NOT EXISTS items (id TEXT PRIMARY KEY, enc TEXT, rev INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0)"
        )
        var needsMigration = false
        try {
            val ci = db?.rawQuery("PRAGMA table_info(items)", null)
            var hasDeleted = false; var encNotNull = false
            ci?.use { c ->
                while (c.moveToNext()) {
                    if (c.getString(1) == "deleted") hasDeleted = true
                    if (c.getString(1) == "enc" && c.getInt(3) == 1) encNotNull = true // notnull=1
                }
            }
            // If the query throws, the flag stays false and no migration is attempted.
            if (!hasDeleted || encNotNull) needsMigration = true
        } catch (_: Exception) {}

        // Old rows are copied with rev 1 and deleted 0, and INSERT OR IGNORE skips duplicate ids.
        // If any step throws, the exception is swallowed and endTransaction rolls back, because
        // the transaction was never marked successful.
        if (needsMigration) {
            db?.beginTransaction()
            try {
                db?.execSQL("ALTER TABLE items RENAME TO items_old")
                db?.execSQL("CREATE TABLE items (id TEXT PRIMARY KEY, enc TEXT, rev INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0)")
                db?.execSQL("INSERT OR IGNORE INTO items (id, enc, rev, deleted) SELECT id, enc, 1, 0 FROM items_old")
                db?.execSQL("DROP TABLE items_old")
                db?.setTransactionSuccessful()
            } catch (_: Exception) {} finally { db?.endTransaction() }
        }

        // Колонка deleted_at (для автоочистки tombstone'ов); добавляем, если её нет.
        try { db?.execSQL("ALTER TABLE items ADD COLUMN deleted_at INTEGER NOT NULL DEFAULT 0") } catch (_: Exception) {}
    }

    fun loadMeta(): String? {
        open()
        val c = db?.rawQuery("SELECT meta FROM vault_meta WHERE id = 1", null) ?: return null
        // Returns null when no metadata row has been saved yet.
        c.use { return if (it.moveToFirst()) it.getString(0) else null }
    }

    fun saveMeta(meta: String) {
        open()
        // The CHECK (id = 1) constraint limits the table to a single row, which INSERT OR REPLACE
        // overwrites.
        db?.execSQL("INSERT OR REPLACE INTO vault_meta (id, meta) VALUES (1, ?)", arrayOf(meta))
    }

    // --- записи -----------------------------------------------------------

    /** Запись с rev и флагом deleted. */
    data class RowRev(val id: String, val rev: Long, val deleted: Boolean)

    /** Upsert зашифрованной записи. */
    fun saveItem(id: String, enc: String, rev: Long) {
        open()
        /**
         * REPLACE deletes the conflicting row and inserts a new one, so deleted_at falls back to
         * its default of 0.
         */
        db?.execSQL(
            "INSERT OR REPLACE INTO items (id, enc, rev, deleted) VALUES (?, ?, ?, 0)",
            arrayOf(id, enc, rev)
        )
    }

    /** Пометить tombstone (удалено, enc=NULL). */
    fun saveTombstone(id: String, rev: Long) {
        open()
        // Unix seconds, the same unit used for the cutoff in purgeTombstones.
        val now = System.currentTimeMillis() / 1000
        db?.execSQL(
            "INSERT OR REPLACE INTO items (id, enc, rev, deleted, deleted_at) VALUES (?, NULL, ?, 1, ?)",
            arrayOf(id, rev, now)
        )
    }

    /** Физически удалить tombstone'ы старше days дней (очистка удалённых). */
    fun purgeTombstones(days: Int = 30) {
        open()
        // Example: days = 30 gives cutoff = now − 2,592,000 seconds. Tombstones with deleted_at 0
        // are never purged.
        val cutoff = System.currentTimeMillis() / 1000 - days.toLong() * 86400L
        db?.execSQL(
            "DELETE FROM items WHERE deleted = 1 AND deleted_at > 0 AND deleted_at < ?",
            arrayOf(cutoff)
        )
    }

    /** Все живые записи как список зашифрованных блобов. */
    fun loadItems(): List<String> {
        open()
        val out = mutableListOf<String>()
        // Tombstones are excluded and no ORDER BY is given, so the order is unspecified.
        db?.rawQuery("SELECT enc FROM items WHERE deleted = 0 AND enc IS NOT NULL", null)?.use { c ->
            while (c.moveToNext()) out.add(c.getString(0))
        }
        return out
    }

    /** Полная таблица без расшифровки (id+rev+deleted). */
    fun loadRevisions(): List<RowRev> {
        open()
        val out = mutableListOf<RowRev>()
        // Includes tombstones, whose enc is NULL and is not read here.
        db?.rawQuery("SELECT id, rev, deleted FROM items", null)?.use { c ->
            while (c.moveToNext()) out.add(RowRev(c.getString(0), c.getLong(1), c.getInt(2) == 1))
        }
        return out
    }

    /** Заменить содержимое таблицы зашифрованными блобами. */
    fun replaceAll(items: List<String>) {
        open()
        // Runs as one transaction; if an insert throws, the old rows remain. New ids are item-0,
        // item-1, … with rev 1, so earlier ids, revisions and tombstones are not carried over.
        db?.beginTransaction()
        try {
            db?.execSQL("DELETE FROM items")
            for ((i, enc) in items.withIndex()) {
                db?.execSQL(
                    "INSERT OR REPLACE INTO items (id, enc, rev, deleted) VALUES (?, ?, ?, 0)",
                    arrayOf("item-$i", enc, 1)
                )
            }
            db?.setTransactionSuccessful()
        } finally {
            db?.endTransaction()
        }
    }

    fun close() {
        // A later public call reopens the database through open.
        db?.close()
        db = null
    }
}
