/*
 * Checks that VaultStore keeps metadata, items and revision rows across a close and reopen, and
 * that an older two-column items table is upgraded when VaultStore next opens vault.db.
 */
package ru.belrelix.tenvault

import android.database.sqlite.SQLiteDatabase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class VaultStoreTest {
    @Before fun start() = VaultStore.init(appContext)

    @Test fun dataComesBackAfterCloseAndReopen() {
        VaultStore.saveMeta("{\"m\":1}")
        VaultStore.saveItem("i1", "enc-1", 3)
        VaultStore.saveTombstone("i2", 2)
        VaultStore.close()
        assertEquals("{\"m\":1}", VaultStore.loadMeta())
        assertEquals(listOf("enc-1"), VaultStore.loadItems())
        // i2 was only tombstoned and never saved as an item, yet it still has a revision row,
        // marked deleted.
        assertEquals(
            setOf(VaultStore.RowRev("i1", 3, false), VaultStore.RowRev("i2", 2, true)),
            VaultStore.loadRevisions().toSet(),
        )
    }

    @Test fun oldItemsTableIsMigrated() {
        VaultStore.close()
        // Plain Android SQLite can open this file here because the SQLCipher stub does not encrypt
        // it.
        SQLiteDatabase.openOrCreateDatabase(File(appContext.filesDir, "vault.db"), null).use {
            it.execSQL("DROP TABLE items")
            it.execSQL("CREATE TABLE items (id TEXT PRIMARY KEY, enc TEXT NOT NULL)")
            it.execSQL("INSERT INTO items VALUES ('old', 'enc-old')")
        }
        assertEquals(listOf("enc-old"), VaultStore.loadItems())
        // The migrated row starts at revision 1 and not deleted; the tombstone at revision 2 then
        // hides it from loadItems.
        assertEquals(listOf(VaultStore.RowRev("old", 1, false)), VaultStore.loadRevisions())
        VaultStore.saveTombstone("old", 2)
        assertEquals(emptyList<String>(), VaultStore.loadItems())
    }

}
