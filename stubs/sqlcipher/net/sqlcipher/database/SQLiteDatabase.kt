/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, whose native code runs on
 * Android devices only. It hands every call on to Android's own SQLite and keeps the passphrase
 * contract: the first open records a SHA-256 of the passphrase in the file, a later open with
 * another one fails. The file itself is not encrypted. Only the members VaultStore calls.
 */
package net.sqlcipher.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase.CursorFactory
import android.database.sqlite.SQLiteException
import java.io.File
import java.security.MessageDigest

class SQLiteDatabase private constructor(private val db: android.database.sqlite.SQLiteDatabase) {

    fun execSQL(sql: String) = db.execSQL(sql)

    fun execSQL(sql: String, args: Array<out Any?>) = db.execSQL(sql, args)

    fun rawQuery(sql: String, args: Array<String>?): Cursor = db.rawQuery(sql, args)

    fun beginTransaction() = db.beginTransaction()

    fun setTransactionSuccessful() = db.setTransactionSuccessful()

    fun endTransaction() = db.endTransaction()

    fun close() = db.close()

    companion object {
        /** SQLCipher loads its native libraries here; Android's SQLite needs none. */
        @JvmStatic
        fun loadLibs(context: Context) {}

        @JvmStatic
        fun openOrCreateDatabase(file: File, password: String, factory: CursorFactory?): SQLiteDatabase {
            val db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory)
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(password.toByteArray(Charsets.ISO_8859_1))
                .joinToString("") { "%02x".format(it) }
            db.execSQL("CREATE TABLE IF NOT EXISTS stub_cipher_key (digest TEXT NOT NULL)")
            val stored = db.rawQuery("SELECT digest FROM stub_cipher_key", null).use {
                if (it.moveToFirst()) it.getString(0) else null
            }
            if (stored == null) {
                db.execSQL("INSERT INTO stub_cipher_key (digest) VALUES (?)", arrayOf(digest))
            } else if (stored != digest) {
                db.close()
                throw SQLiteException("file is not a database")
            }
            return SQLiteDatabase(db)
        }
    }
}
