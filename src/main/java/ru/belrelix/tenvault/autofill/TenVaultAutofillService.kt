/*
 * Android autofill service that finds a username field, a password field and the web domain in the
 * latest fill request's view tree. It then answers in one of two ways: a single authentication
 * entry that opens MainActivity while VaultEngine is locked, or up to five datasets built from
 * decrypted vault items matching the domain. Field detection runs inside a callback passed to
 * walk, so the order of the views decides which field wins. VaultEngine.init runs before any lock
 * check or decryption.
 */
package ru.belrelix.tenvault.autofill

import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Intent
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.service.autofill.FillRequest
import android.text.InputType
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import ru.belrelix.tenvault.MainActivity
import ru.belrelix.tenvault.R
import ru.belrelix.tenvault.VaultEngine

class TenVaultAutofillService : AutofillService() {

    /**
     * Holds at most one id per role, and either may stay null.
     */
    private data class Fields(val username: AutofillId?, val password: AutofillId?)

    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback,
    ) {
        VaultEngine.init(applicationContext)

        /**
         * Only the last fill context is scanned. With none, onSuccess(null) tells the framework
         * there are no suggestions.
         */
        val structure = request.fillContexts.lastOrNull()?.structure
            ?: run { callback.onSuccess(null); return }

        val ids = mutableListOf<AutofillId>()
        var fields = Fields(null, null)
        // The last plain text field seen, taken as the username only when a password field follows.
        var lastText: AutofillId? = null
        var domain: String? = null

        for (w in 0 until structure.windowNodeCount) {
            // walk visits parents before children, so domain ends up as the last non-null
            // webDomain met in that order.
            walk(structure.getWindowNodeAt(w).rootViewNode, ids) { n ->
                n.webDomain?.let { domain = it }
                // Input class plus the low variation bits.
                val type = n.inputType and 0xff
                // Hints are lowercased, so a hint such as "emailAddress" still contains "email".
                val hint = n.autofillHints?.joinToString(" ")?.lowercase().orEmpty()
                when {
                    // Only the first password field is taken. A plain text field met before it
                    // becomes the username if none was found yet, so text A followed by password P
                    // gives username A and password P.
                    type == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) || hint.contains("password") ->
                        if (fields.password == null) fields = fields.copy(password = n.autofillId, username = fields.username ?: lastText)

                    type == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) ||
                    hint.contains("username") || hint.contains("email") ->
                        if (fields.username == null) fields = fields.copy(username = n.autofillId)

                    // Plain text fields are only remembered, never chosen directly.
                    type == InputType.TYPE_CLASS_TEXT -> lastText = n.autofillId
                }
            }
        }

        /**
         * Nothing recognised means no response.
         */
        if (fields.username == null && fields.password == null) {
            callback.onSuccess(null); return
        }

        // Locked -> offer authentication that opens the app.
        if (!VaultEngine.isUnlocked()) {
            val target = listOfNotNull(fields.username, fields.password).toTypedArray()
            if (target.isEmpty()) { callback.onSuccess(null); return }

            val launch = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // requests.
            val pi = PendingIntent.getActivity(
                this, 1001, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val presentation = RemoteViews(packageName, R.layout.autofill_item).apply {
                setTextViewText(R.id.autofill_title, "TenVault")
            }
            // Tapping the "TenVault" entry launches the intent sender for the target fields.
            val response = FillResponse.Builder()
                .setAuthentication(target, pi.intentSender, presentation)
                .build()
            callback.onSuccess(response)
            return
        }

        // Unlocked -> build datasets from the decrypted vault.
        val items = VaultEngine.encryptedItems
            .mapNotNull { VaultEngine.decryptItem(it).getOrNull() }
            .filter { it.login.isNotBlank() || it.password.isNotBlank() }
            // A web page is offered only the items whose address has its host or a parent of it.
            .filter { item ->
                val page = domain?.lowercase() ?: return@filter true
                val host = item.url.substringAfter("://").substringBefore('/').substringBefore(':').lowercase()
                host.isNotEmpty() && (page == host || page.endsWith(".$host"))
            }
            .take(5)

        /**
         * No matching item means no response.
         */
        if (items.isEmpty()) { callback.onSuccess(null); return }

        val response = FillResponse.Builder()
        val knownIds = mutableListOf<AutofillId>()
        for (item in items) {
            val presentation = RemoteViews(packageName, R.layout.autofill_item).apply {
                setTextViewText(R.id.autofill_title, item.title)
                setTextViewText(R.id.autofill_subtitle, item.login)
            }
            val dataset = Dataset.Builder(presentation)
            // knownIds gains the ids once per item, so it holds repeats when there are several
            // items.
            fields.username?.let { dataset.setValue(it, AutofillValue.forText(item.login)); knownIds.add(it) }
            fields.password?.let { dataset.setValue(it, AutofillValue.forText(item.password)); knownIds.add(it) }
            response.addDataset(dataset.build())
        }

        if (request.fillContexts.isNotEmpty() && knownIds.isNotEmpty()) {
            // Password-type SaveInfo over the filled ids lets the framework offer a save, which
            // onSaveRequest only acknowledges.
            response.setSaveInfo(
                SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_PASSWORD, knownIds.toTypedArray()).build()
            )
        }

        callback.onSuccess(response.build())
    }

    /** Save requests are acknowledged without storing anything. */
    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        callback.onSuccess()
    }

    /**
     * Recurses depth-first, adding each node's autofill id to ids and calling visit on the node
     * before its children.
     */
    private fun walk(node: AssistStructure.ViewNode, ids: MutableList<AutofillId>, visit: (AssistStructure.ViewNode) -> Unit) {
        node.autofillId?.let { ids.add(it) }
        visit(node)
        for (i in 0 until node.childCount) walk(node.getChildAt(i), ids, visit)
    }
}
