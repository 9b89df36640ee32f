/*
 * Exercises the vault engine's rules as the app calls them. The tests cover encrypting items,
 * unlocking with the stored meta, rejecting a damaged ciphertext, changing the password, and
 * merging remote revisions by version. Each test starts with init and creates its own vault.
 */
package ru.belrelix.tenvault

import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The native core's rules, through VaultEngine as the app calls it. */
@RunWith(HostRunner::class)
class VaultEngineTest {
    /**
     * Login and password are derived from the id, e.g. "a1" gives login-a1 and pw-a1.
     */
    private fun item(id: String, title: String) = VaultEngine.VaultItem(id, title, "login-$id", "pw-$id", "", "")

    @Before fun start() = VaultEngine.init(appContext)

    @Test fun itemRoundTripAndWrongPasswordAndDamagedItem() {
        VaultEngine.createVault("correct horse").getOrThrow()
        VaultEngine.addItem(item("a1", "Mail")).getOrThrow()
        val enc = VaultEngine.encryptedItems.single()
        // The stored JSON keeps the id readable next to the ciphertext.
        assertEquals("a1", JSONObject(enc).getString("id"))
        assertEquals(item("a1", "Mail"), VaultEngine.decryptItem(enc).getOrThrow())

        // The meta from createVault is what unlock needs along with the password.
        val meta = VaultEngine.metaJson!!
        VaultEngine.lock()
        assertTrue(VaultEngine.unlock("wrong horse", meta).isFailure)
        VaultEngine.unlock("correct horse", meta).getOrThrow()

        val sealed = Base64.getDecoder().decode(JSONObject(enc).getString("ciphertext_b64"))
        // Flips the lowest bit of the first byte; decryptItem must then fail rather than return
        // altered data.
        sealed[0] = (sealed[0].toInt() xor 1).toByte()
        val damaged = JSONObject(enc).put("ciphertext_b64", Base64.getEncoder().encodeToString(sealed)).toString()
        assertTrue(VaultEngine.decryptItem(damaged).isFailure)
    }

    @Test fun changedPasswordReKeysTheItemsAndKeepsRevisions() {
        VaultEngine.createVault("old password").getOrThrow()
        VaultEngine.addItem(item("b1", "Bank")).getOrThrow()
        // The same id again replaces the item and raises its version to 2, as the last assert
        // shows.
        VaultEngine.addItem(item("b1", "Bank")).getOrThrow()
        VaultEngine.addItem(item("g", "Gone")).getOrThrow()
        // Removal makes a version-2 tombstone for g.
        VaultEngine.removeItem("g").getOrThrow()
        fun revisions() = VaultEngine.syncItems().map { Triple(it.id, it.version, it.deleted) }.toSet()
        val before = revisions()
        // Re-keying must leave every id, version and deleted flag as it was.
        VaultEngine.changePassword("new password").getOrThrow()
        assertEquals(before, revisions())
        val meta = VaultEngine.metaJson!!
        VaultEngine.lock()
        assertTrue(VaultEngine.unlock("old password", meta).isFailure)
        VaultEngine.unlock("new password", meta).getOrThrow()
        // Only Bank is encrypted; the tombstone is not among encryptedItems.
        assertEquals("Bank", VaultEngine.decryptItem(VaultEngine.encryptedItems.single()).getOrThrow().title)
        assertEquals(setOf(Triple("b1", 2L, false), Triple("g", 2L, true)), revisions())
    }

    @Test fun mergeRemoteAppliesOnlyHigherVersions() {
        VaultEngine.createVault("merge pass").getOrThrow()
        VaultEngine.addItem(item("m", "Old")).getOrThrow()
        // A snapshot of version 1, holding the "Old" ciphertext.
        val old = VaultEngine.syncItems().single()
        VaultEngine.addItem(item("m", "New")).getOrThrow()
        fun title() = VaultEngine.decryptItem(VaultEngine.encryptedItems.single()).getOrThrow().title
        // A remote version equal to the local version 2 is ignored.
        assertEquals(0 to 0, VaultEngine.mergeRemote(listOf(old.copy(version = 2))))
        assertEquals("New", title())
        // Version 3 is higher, so the copied "Old" ciphertext replaces the local item.
        assertEquals(0 to 0, VaultEngine.mergeRemote(listOf(old.copy(version = 3))))
        assertEquals("Old", title())
        // A tombstone at version 4 removes the item; the second number counts that deletion.
        assertEquals(0 to 1, VaultEngine.mergeRemote(listOf(SyncClient.PushItem("m", 4, "", "", true))))
        assertTrue(VaultEngine.encryptedItems.isEmpty())
    }
}
