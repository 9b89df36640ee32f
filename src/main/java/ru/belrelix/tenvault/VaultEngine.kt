/*
 * Keeps one in-memory vault session whose items exist only as encrypted JSON strings, encrypted
 * and decrypted through the tenvault_ffi functions using the current meta JSON and session
 * password. Creating, unlocking or importing from a pairing code sets that meta and password and
 * resets item, revision and tombstone state. Lock clears everything except the meta. Local edits
 * and merged remote changes set a per-id revision and are written through to VaultStore as items
 * or tombstones, and syncItems turns the same state into push items for SyncClient.
 */
package ru.belrelix.tenvault

import android.content.Context
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import uniffi.tenvault_ffi.tvChangePassword
import uniffi.tenvault_ffi.tvCreateVault
import uniffi.tenvault_ffi.tvDecrypt
import uniffi.tenvault_ffi.tvEncrypt

object VaultEngine {
    /**
     * Non-null exactly while the vault is unlocked; isUnlocked and every item method depend on it.
     */
    private var sessionPassword: String? = null
    /**
     * Meta JSON holding salt_b64 and wrapped_dek; unlike the password and items, it survives lock.
     */
    var metaJson: String? = null
        private set
    /**
     * Each entry is an encrypted item JSON string; syncItems reads its id, nonce_b64 and
     * ciphertext_b64 fields.
     */
    val encryptedItems: MutableList<String> = mutableListOf()
    /**
     * Latest known revision per item id, for live and deleted items alike; mergeRemote compares
     * remote versions against it.
     */
    private val revisions: MutableMap<String, Long> = mutableMapOf()
    /**
     * Ids whose latest revision is a deletion; syncItems pushes them as tombstones.
     */
    private val deletedIds: MutableSet<String> = mutableSetOf()

    data class VaultItem(
        val id: String,
        val title: String,
        val login: String,
        val password: String,
        val url: String,
        val notes: String
    )

    /**
     * Loads the stored meta without unlocking; the session password stays null until createVault,
     * unlock or import succeeds.
     */
    fun init(context: Context) {
        VaultStore.init(context)
        VaultStore.purgeTombstones()
        metaJson = VaultStore.loadMeta()
    }

    fun createVault(password: String): Result<Unit> = runCatching {
        val meta = tvCreateVault(password)
        VaultStore.saveMeta(meta)
        metaJson = meta
        sessionPassword = password
        encryptedItems.clear()
        revisions.clear(); deletedIds.clear()
    }

    fun unlock(password: String, meta: String): Result<Unit> = runCatching {
        // Encrypting a fixed sample item is only a probe: it throws on a wrong password or bad
        // meta, so session state changes only after it succeeds, and the ciphertext is discarded.
        tvEncrypt(meta, password, sampleItemJson())
        metaJson = meta
        sessionPassword = password
        encryptedItems.clear()
        revisions.clear(); deletedIds.clear()
        encryptedItems.addAll(VaultStore.loadItems())
        // Rebuilds revisions and tombstones from stored entries; a later entry for the same id
        // overrides an earlier entry's deleted flag.
        for (t in VaultStore.loadRevisions()) {
            revisions[t.id] = t.rev
            if (t.deleted) deletedIds.add(t.id) else deletedIds.remove(t.id)
        }
    }

    fun importFromPairingCode(code: String, password: String): Result<String> = runCatching {
        // Accepts the code with or without its scheme prefix, and drops any whitespace before
        // URL-safe, unpadded Base64 decoding.
        val b64 = code.trim().removePrefix("tenvault://pair/")
        val raw = Base64.decode(b64.filterNot { it.isWhitespace() }, Base64.URL_SAFE or Base64.NO_PADDING)
        val json = JSONObject(String(raw))
        // Maps the short payload keys s, n and c back to the meta layout that buildPairingCode
        // read them from.
        val meta = JSONObject()
            .put("salt_b64", json.getString("s"))
            .put(
                "wrapped_dek",
                JSONObject()
                    .put("nonce_b64", json.getString("n"))
                    .put("ciphertext_b64", json.getString("c"))
            )
            .toString()
        // Verify password decrypts the wrapped DEK.
        tvEncrypt(meta, password, sampleItemJson())
        // Stored items are cleared only after the password probe passes, so a wrong password
        // leaves the stored vault as it was.
        VaultStore.saveMeta(meta)
        VaultStore.replaceAll(emptyList())
        metaJson = meta
        sessionPassword = password
        encryptedItems.clear()
        revisions.clear(); deletedIds.clear()
        // Returns the k field, or an empty string when the code carries none.
        json.optString("k", "")
    }

    /**
     * Returns null when no meta is loaded or it lacks the salt or wrapped-key fields; the code
     * carries no password.
     */
    fun buildPairingCode(vaultKey: String): String? {
        val meta = metaJson ?: return null
        return runCatching {
            val root = JSONObject(meta)
            val wrapped = root.getJSONObject("wrapped_dek")
            val payload = JSONObject()
                .put("v", 1)
                .put("s", root.getString("salt_b64"))
                .put("n", wrapped.getString("nonce_b64"))
                .put("c", wrapped.getString("ciphertext_b64"))
                .put("k", vaultKey)
            // The payload JSON with keys v, s, n, c and k is encoded URL-safe without padding and
            // then prefixed with the scheme that importFromPairingCode strips.
            val b64 = Base64.encodeToString(payload.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING)
            "tenvault://pair/$b64"
        }.getOrNull()
    }

    /** Exports the full vault bundle (meta + encrypted items). */
    fun exportBundleJson(): String? {
        val meta = metaJson ?: return null
        return runCatching {
            val metaObj = JSONObject(meta)
            val items = JSONArray().apply {
                // Each stored item string is parsed back into an object, and one invalid string
                // makes the whole export return null.
                encryptedItems.forEach { enc -> put(JSONObject(enc)) }
            }
            JSONObject()
                .put("salt_b64", metaObj.getString("salt_b64"))
                .put("wrapped_dek", metaObj.getJSONObject("wrapped_dek"))
                .put("items", items)
                .toString()
        }.getOrNull()
    }

    fun isUnlocked(): Boolean = sessionPassword != null

    fun currentPassword(): String? = sessionPassword

    /**
     * metaJson is kept, so only the password and item state are dropped.
     */
    fun lock() {
        sessionPassword = null
        encryptedItems.clear()
        revisions.clear(); deletedIds.clear()
    }

    /**
     * Example: if revisions holds 3 for an id, the next edit or delete gets 4, and an unseen id
     * gets 1.
     */
    private fun nextRev(id: String): Long = (revisions[id] ?: 0L) + 1L

    fun addItem(item: VaultItem): Result<Unit> = runCatching {
        val meta = metaJson ?: throw IllegalArgumentException("vault is not unlocked")
        val password = sessionPassword ?: throw IllegalArgumentException("vault is not unlocked")
        val encrypted = tvEncrypt(meta, password, itemToJson(item))
        val rev = nextRev(item.id)
        // Finds an existing copy by decrypting each stored item and comparing ids; items that fail
        // to decrypt never match, so the new ciphertext is appended instead.
        val existingIndex = encryptedItems.indexOfFirst { decryptItem(it).getOrNull()?.id == item.id }
        if (existingIndex >= 0) {
            encryptedItems[existingIndex] = encrypted
        } else {
            encryptedItems.add(encrypted)
        }
        deletedIds.remove(item.id)
        revisions[item.id] = rev
        VaultStore.saveItem(item.id, encrypted, rev)
    }

    fun removeItem(itemId: String): Result<Unit> = runCatching {
        sessionPassword ?: throw IllegalArgumentException("vault is not unlocked")
        val rev = nextRev(itemId)
        // The tombstone is recorded even when no stored item matched, so the deletion still syncs.
        encryptedItems.removeAll { decryptItem(it).getOrNull()?.id == itemId }
        revisions[itemId] = rev
        deletedIds.add(itemId)
        VaultStore.saveTombstone(itemId, rev)
    }

    fun decryptItem(enc: String): Result<VaultItem> = runCatching {
        val meta = metaJson ?: throw IllegalArgumentException("vault is not unlocked")
        val password = sessionPassword ?: throw IllegalArgumentException("vault is not unlocked")
        jsonToItem(tvDecrypt(meta, password, enc))
    }

    /** Encrypted wire items for push (live + tombstones). */
    fun syncItems(): List<SyncClient.PushItem> {
        val out = mutableListOf<SyncClient.PushItem>()
        for (enc in encryptedItems) {
            val root = JSONObject(enc)
            val id = root.optString("id")
            // Items with no recorded revision are pushed as revision 1.
            val rev = revisions[id] ?: 1L
            out.add(SyncClient.PushItem(id, rev, root.optString("nonce_b64"), root.optString("ciphertext_b64"), false))
        }
        for (id in deletedIds) {
            val rev = revisions[id] ?: 1L
            // Tombstones carry an empty nonce and ciphertext, with the deleted flag set to true.
            out.add(SyncClient.PushItem(id, rev, "", "", true))
        }
        return out
    }

    /** Merge remote items by highest revision. Returns (newly added, removed). */
    fun mergeRemote(remote: List<SyncClient.PushItem>): Pair<Int, Int> {
        // Returns (0, 0) while locked, because matching ids requires decryption.
        if (metaJson == null || sessionPassword == null) return 0 to 0
        var applied = 0
        var deleted = 0
        for (r in remote) {
            val local = revisions[r.id] ?: 0L
            // Example: with a local revision of 3, a remote revision of 3 is skipped and a remote
            // revision of 4 is applied, so on equal revisions the local copy wins.
            if (r.version <= local) continue
            if (r.deleted) {
                val removed = encryptedItems.removeAll { decryptItem(it).getOrNull()?.id == r.id }
                revisions[r.id] = r.version
                deletedIds.add(r.id)
                VaultStore.saveTombstone(r.id, r.version)
                // Counts only tombstones that removed an item present here, but the tombstone is
                // stored either way.
                if (removed) deleted++
                continue
            }
            val enc = JSONObject().apply {
                put("id", r.id)
                // The stored item's own version field is always 1; the actual revision lives in
                // revisions and VaultStore.
                put("version", 1)
                put("nonce_b64", r.nonceB64)
                put("ciphertext_b64", r.ciphertextB64)
            }.toString()
            val idx = encryptedItems.indexOfFirst { decryptItem(it).getOrNull()?.id == r.id }
            // applied counts only ids that were new here; replacing an existing item is not
            // counted.
            if (idx >= 0) encryptedItems[idx] = enc else { encryptedItems.add(enc); applied++ }
            revisions[r.id] = r.version
            deletedIds.remove(r.id)
            VaultStore.saveItem(r.id, enc, r.version)
        }
        return applied to deleted
    }

    fun changePassword(newPassword: String): Result<Unit> = runCatching {
        val oldMeta = metaJson ?: throw IllegalArgumentException("vault is not unlocked")
        val oldPassword = sessionPassword ?: throw IllegalArgumentException("vault is not unlocked")
        // tvChangePassword derives the new meta from the old one, and each item is then decrypted
        // with the old key and re-encrypted under the new one.
        val newMeta = tvChangePassword(oldMeta, oldPassword, newPassword)
        // An item that fails to decrypt or re-encrypt yields null and is left out of the new list.
        val items = encryptedItems.mapNotNull { item ->
            runCatching {
                val plain = tvDecrypt(oldMeta, oldPassword, item)
                jsonToItem(plain).id to tvEncrypt(newMeta, newPassword, plain)
            }.getOrNull()
        }
        // The in-memory meta, password and items switch only after both saves, so a failure here
        // leaves the session on the old password.
        VaultStore.saveMeta(newMeta)
        // Each item keeps its id and revision, and tombstones stay, so sync still orders them.
        for ((id, enc) in items) VaultStore.saveItem(id, enc, revisions[id] ?: 1L)
        metaJson = newMeta
        sessionPassword = newPassword
        encryptedItems.clear()
        encryptedItems.addAll(items.map { it.second })
    }

    /**
     * login is stored under the username key, which jsonToItem reads back.
     */
    private fun itemToJson(item: VaultItem): String {
        return JSONObject()
            .put("id", item.id)
            .put("title", item.title)
            .put("username", item.login)
            .put("password", item.password)
            .put("url", item.url)
            .put("notes", item.notes)
            .put("updated_at", "2026-11-09T00:00:00Z")
            .toString()
    }

    /**
     * optString yields an empty string for any missing field.
     */
    private fun jsonToItem(json: String): VaultItem {
        val root = JSONObject(json)
        return VaultItem(
            root.optString("id"),
            root.optString("title"),
            root.optString("username"),
            root.optString("password"),
            root.optString("url"),
            root.optString("notes")
        )
    }

    /**
     * Serves only as the probe plaintext for the password checks in unlock and
     * importFromPairingCode.
     */
    private fun sampleItemJson(): String {
        return itemToJson(VaultItem("sample", "sample", "sample", "sample", "https://example.com", ""))
    }
}
