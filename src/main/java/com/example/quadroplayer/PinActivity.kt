/*
 * Shows a PIN field that submits itself as soon as PIN_LENGTH characters are typed. The text
 * watcher calls submitPin, which calls authorizeWithPin on a repository built over the
 * "quadro_auth" preferences, inside the lifecycle scope. Success finishes the activity, and Error
 * clears the field and shows a message. Each onResume focuses the field again and asks for the
 * soft keyboard.
 */
package com.example.quadroplayer

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class PinActivity : AppCompatActivity() {

    lateinit var pinInput: EditText
    lateinit var errorText: TextView

    /**
     * The watcher compares character count, not digits, so with 6 the sixth character typed starts
     * submitPin.
     */
    private val PIN_LENGTH = 6   // <-- СКОЛЬКО ЦИФР

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)

        pinInput = findViewById(R.id.pinInput)
        errorText = findViewById(R.id.errorText)

        pinInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val p = s?.toString() ?: ""

                if (p.length == PIN_LENGTH) {
                    submitPin(p)     // <-- АВТОМАТИЧЕСКИЙ ВХОД
                } else {
                    // Any other length hides an earlier error, so the message disappears once the
                    // user edits the field.
                    errorText.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    override fun onResume() {
        super.onResume()

        // Posting queues this on the view's message loop, so focus and the keyboard request run
        // after the current resume work.
        pinInput.post {
            pinInput.isFocusable = true
            pinInput.isFocusableInTouchMode = true
            pinInput.requestFocus()

            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT)
        }
    }


    private fun submitPin(pin: String) {
        val prefs = AuthPrefs(getSharedPreferences("quadro_auth", Context.MODE_PRIVATE))
        val repo = AuthRepositoryImpl(prefs, "")

        lifecycleScope.launch {
            val result = repo.authorizeWithPin(pin)

            if (result is AuthResult.Success) {
                finish()
            } else if (result is AuthResult.Error) {
                // Clearing runs afterTextChanged with length 0, which hides errorText, so the
                // error must be shown after the clear and not before it.
                pinInput.setText("")
                errorText.text = "Неверный код"
                errorText.visibility = View.VISIBLE
            }
        }
    }
}
