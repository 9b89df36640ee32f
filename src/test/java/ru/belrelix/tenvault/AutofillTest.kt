/*
 * Drives the autofill service the way Android does, entirely in-process. The test activity's view
 * tree becomes an AssistStructure, which is wrapped in a FillRequest and handed to a freshly
 * created TenVaultAutofillService. The reply is captured through a proxy callback. The @Before
 * step gives every test a vault with two items, and `VaultEngine.lock()` in the last test is what
 * moves it from the unlocked to the locked case. Each test then checks which fields are filled and
 * which items are offered.
 */
package ru.belrelix.tenvault

import android.app.assist.AssistStructure
import android.os.CancellationSignal
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.text.InputType
import android.view.View
import android.view.ViewStructure
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import ru.belrelix.tenvault.autofill.TenVaultAutofillService

@RunWith(HostRunner::class)
class AutofillTest {
    /**
     * JUnit makes a new instance per test, so each test builds its own activity; views a test adds
     * stay on its own screen.
     */
    private val screen = Robolectric.buildActivity(AutofillTestActivity::class.java).setup().get()

    @Before fun vault() {
        // init must come before createVault; the two items below set the expected datasets
        // alice/pw-1 and bob/pw-2.
        VaultEngine.init(appContext)
        VaultEngine.createVault("master pass").getOrThrow()
        VaultEngine.addItem(VaultEngine.VaultItem("1", "Mail", "alice", "pw-1", "", "")).getOrThrow()
        VaultEngine.addItem(VaultEngine.VaultItem("2", "Bank", "bob", "pw-2", "", "")).getOrThrow()
    }

    /** Android's fill request for AutofillTestActivity's screen, answered by the started service. */
    private fun fill(): FillResponse? {
        // Built from the activity's current views, so anything a test added before calling fill()
        // is part of the request.
        val structure = AssistStructure(screen, true, 0)
        val request = FillRequest(1, listOf(FillContext(1, structure, screen.window.decorView.autofillId)),
            emptyList(), null, 0, null, null)
        // Stays null if the service never calls onSuccess, and fill() then returns null.
        var response: FillResponse? = null
        // Only onSuccess is recorded and every other callback method returns null; the response is
        // read right after onFillRequest, so it counts only if the service answers before that
        // call returns.
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IFillCallback::class.java)) { _, m, args ->
            if (m.name == "onSuccess") response = args[0] as FillResponse?
            null
        } as IFillCallback
        // A new service is created for every fill().
        Robolectric.buildService(TenVaultAutofillService::class.java).create().get()
            .onFillRequest(request, CancellationSignal(), FillCallback(callback, 1))
        return response
    }

    /**
     * The test activity's LinearLayout; children 0, 1 and 2 are the label, the login and the
     * password, as the first test checks.
     */
    private val layout get() = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout

    /**
     * Each dataset becomes its field texts in fieldIds order, e.g.
     * [["alice","pw-1"],["bob","pw-2"]].
     */
    private fun offered() = fill()!!.datasets!!.map { d -> d.fieldValues!!.map { it.textValue.toString() } }

    @Test fun testScreenHasTheTwoHintedFields() {
        assertEquals("Autofill test: фокус в поле → выбери запись TenVault", (layout.getChildAt(0) as TextView).text)
        assertEquals(listOf(View.AUTOFILL_HINT_USERNAME), (layout.getChildAt(1) as EditText).autofillHints!!.toList())
        assertEquals(View.AUTOFILL_HINT_PASSWORD, (layout.getChildAt(2) as EditText).autofillHints!!.first())
    }

    @Test fun unlockedVaultFillsLoginAndPassword() {
        // Compared as sets, so the order of the datasets does not matter.
        assertEquals(setOf(listOf("alice", "pw-1"), listOf("bob", "pw-2")), offered().toSet())
    }

    @Test fun searchBoxBeforeTheLoginIsNotFilled() {
        // A plain text box at index 1 moves the login to 2 and the password to 3; the expected ids
        // show the unhinted box must be skipped.
        layout.addView(EditText(screen).apply { inputType = InputType.TYPE_CLASS_TEXT }, 1)
        val loginAndPassword = listOf(layout.getChildAt(2).autofillId, layout.getChildAt(3).autofillId)
        assertEquals(loginAndPassword, fill()!!.datasets!!.first().fieldIds)
    }

    @Test fun webPageIsOfferedOnlyItsSiteItems() {
        // The only item with a fifth field, added on top of the two from @Before.
        VaultEngine.addItem(VaultEngine.VaultItem("3", "Site", "carol", "pw-3", "https://mail.example/", "")).getOrThrow()
        // The reported domain is login.mail.example, a subdomain of the item's host, and only
        // carol is expected, so the two items without a site are left out.
        layout.addView(object : View(screen) {
            override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                super.onProvideAutofillStructure(structure, flags)
                structure.setWebDomain("login.mail.example")
            }
        }.apply { importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES })
        assertEquals(listOf(listOf("carol", "pw-3")), offered())
    }

    @Test fun lockedVaultAnswersWithAuthentication() {
        VaultEngine.lock()
        val response = fill()!!
        // When locked, the reply asks for authentication and carries no datasets.
        assertNotNull(response.authentication)
        assertNull(response.datasets)
    }
}
