/*
 * Collects a phone number and an email, checks them on the device, and posts them as a JSON object
 * to the server's ForgotPassword endpoint. Tapping the recover button runs isFormValid first, and
 * only when it passes does the progress indicator show and the request go out. On success the
 * screen closes; on error the indicator is hidden and the server's error text is shown as a toast.
 */
package com.example.mapber.controllers

import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import com.example.mapber.Constants
import com.example.mapber.R
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.VolleyNetwork
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ForgetPassActivity : BaseActivity() {

    override fun getLayoutResId() = R.layout.activity_forget_pass

    private lateinit var phoneEditText: EditText
    private lateinit var emailEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        phoneEditText = findViewById(R.id.phone_number_edit_text)
        emailEditText = findViewById(R.id.email_edit_text)
        val recoverButton: Button = findViewById(R.id.recover_password_button)

        recoverButton.setOnClickListener { recoverPassword() }
    }

    private fun recoverPassword() {
        // Validation stops at the first failing check, so the user sees only one problem at a
        // time.
        if (!isFormValid()) {
            return
        }

        showProgress(true)

        val url = Constants.SERVER_URL + "ForgotPassword"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("TEL", phoneEditText.text.toString())
            jsonRequest.put("EMAIL", emailEditText.text.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                // The result array is not read here; finishing the activity is the only success
                // handling.
                finish()
            }

            override fun onError(error: String) {
                showProgress(false)
                MsgUtils.showToast(this@ForgetPassActivity, error, false)
            }
        })
    }

    private fun isFormValid(): Boolean {
        if (TextUtils.isEmpty(phoneEditText.text.toString())) {
            phoneEditText.error = getString(R.string.field_required)
            return false
        }

        if (TextUtils.isEmpty(emailEditText.text.toString())) {
            emailEditText.error = getString(R.string.field_required)
            return false
        }

        // This runs only after both fields are non-empty, and a bad format is reported by a
        // centred toast rather than by a field error.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.text.toString()).matches()) {
            MsgUtils.showToast(this, getString(R.string.email_invalid), Gravity.CENTER, 0, 0, false)
            return false
        }

        return true
    }
}
