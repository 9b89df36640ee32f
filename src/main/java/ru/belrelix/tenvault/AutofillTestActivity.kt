/*
 * Builds a screen in code with a heading and two input fields tagged with username and password
 * autofill hints. It has no layout resource. An autofill service can offer its entries when either
 * field gains focus.
 */
package ru.belrelix.tenvault

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** Тестовый экран autofill: два поля, подсказки username/password. */
class AutofillTestActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Converts 16dp into pixels for the padding; at density 2.0 that gives 32px.
        val d = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(d, d, d, d)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        }
        layout.addView(TextView(this).apply {
            text = "Autofill test: фокус в поле → выбери запись TenVault"
            textSize = 16f
        })
        layout.addView(EditText(this).apply {
            hint = ""
            // The email input type together with the username hint tells the autofill service this
            // field takes a login.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setAutofillHints(View.AUTOFILL_HINT_USERNAME)
        })
        layout.addView(EditText(this).apply {
            hint = ""
            // The password variation hides the typed text and, with the hint, marks the field as
            // the one for the password.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
        })
        setContentView(layout)
    }
}
