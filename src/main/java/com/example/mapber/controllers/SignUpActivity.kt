/*
 * Lets a new user register: the form can be prefilled from a User passed in the intent extras, and
 * signUp checks the fields with isFormValid before it posts them as JSON to the server's
 * InsertUsrRegister endpoint through VolleyNetwork. While the request runs a progress indicator is
 * shown, and both callbacks hide it. On success the form layout is swapped for a confirmation
 * layout in the same screen. On error the server message is shown as a toast and the form stays
 * filled so the user can retry.
 */
package com.example.mapber.controllers

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.example.mapber.Constants
import com.example.mapber.R
import com.example.mapber.models.User
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.Utils
import com.example.mapber.utils.VolleyNetwork
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SignUpActivity : BaseActivity() {

    private lateinit var fullName: EditText
    private lateinit var email: EditText
    private lateinit var phoneNumber: EditText
    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var rePassword: EditText

    override fun getLayoutResId(): Int = R.layout.activity_sign_up

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fullName = findViewById(R.id.full_name_edit_text)
        email = findViewById(R.id.email_edit_text)
        phoneNumber = findViewById(R.id.phone_number_edit_text)
        username = findViewById(R.id.username_edit_text)
        password = findViewById(R.id.password_edit_text)
        rePassword = findViewById(R.id.re_password_edit_text)

        // Prefill the form with the user passed in the extras, if any
        val bundle = intent.extras
        if (bundle != null) {
            val user = bundle.get(EXTRAS_USER)
            if (user != null) {
                // The extra must be a User, or this cast throws a ClassCastException.
                val objUser = user as User
                fullName.setText(objUser.fullName)
                email.setText(objUser.email)
                username.setText(objUser.email)
            }
        }

        val signUpButton = findViewById<Button>(R.id.sign_up_button)
        signUpButton.setOnClickListener { signUp() }

        val clickHere = findViewById<TextView>(R.id.click_here_text_view)
        // Opens the sign-in screen on top of this one, without finishing it.
        clickHere.setOnClickListener {
            val intent = Intent(this@SignUpActivity, SignInActivity::class.java)
            this@SignUpActivity.startActivity(intent)
        }
    }

    private fun signUp() {
        // Nothing is sent and no progress is shown unless every check passes.
        if (!isFormValid()) return

        showProgress(true)

        val url = Constants.SERVER_URL + "InsertUsrRegister"
        val jsonRequest = JSONObject()
        // If a put throws, the trace is printed and the request still goes out with only the keys
        // added before the failure.
        try {
            jsonRequest.put("MEM_USER_NAME", username.text.toString())
            jsonRequest.put("MEM_PASSWORD",  password.text.toString())
            jsonRequest.put("MEM_FULL_NAME", fullName.text.toString())
            jsonRequest.put("MEM_EMAIL",     email.text.toString())
            jsonRequest.put("MEM_MOBILE",    phoneNumber.text.toString())
            jsonRequest.put("DEVICE_ID",     Utils.getDeviceId(this))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            // The contents of the result array are not read; any successful response counts as a
            // completed registration.
            override fun onResult(result: JSONArray) {
                showProgress(false)

                val signUpOkLayout = findViewById<View>(R.id.sign_up_ok_layout)
                val signUpLayout = findViewById<View>(R.id.sign_up_layout)
                // The confirmation layout replaces the form within the same activity, so the user
                // stays on this screen with the form hidden.
                signUpOkLayout.visibility = View.VISIBLE
                signUpLayout.visibility = View.GONE
            }

            override fun onError(error: String) {
                showProgress(false)
                MsgUtils.showToast(this@SignUpActivity, error, false)
            }
        })
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one problem is reported
     * per tap. Most failures set an error on the field, but a badly formed email shows a centered
     * toast instead. For example, a filled name with email "abc" fails the pattern check and
     * returns false before username or password are looked at.
     */
    private fun isFormValid(): Boolean {
        if (TextUtils.isEmpty(fullName.text.toString())) {
            fullName.error = getString(R.string.field_required)
            return false
        }
        if (TextUtils.isEmpty(email.text.toString())) {
            email.error = getString(R.string.field_required)
            return false
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email.text.toString()).matches()) {
            MsgUtils.showToast(
                    this,
                    getString(R.string.email_invalid),
                    Gravity.CENTER,
                    0,
                    0,
                    false
            )
            return false
        }
        if (TextUtils.isEmpty(username.text.toString())) {
            username.error = getString(R.string.field_required)
            return false
        }
        if (TextUtils.isEmpty(password.text.toString())) {
            password.error = getString(R.string.field_required)
            return false
        }
        // Compares the two password entries exactly, so any difference in case or spacing counts
        // as a mismatch.
        if (!TextUtils.equals(password.text.toString(), rePassword.text.toString())) {
            rePassword.error = getString(R.string.un_match_pass)
            return false
        }
        return true
    }

    companion object {
        /**
         * Intent extras key a caller uses to pass a User for prefilling the form.
         */
        const val EXTRAS_USER = "extras_user"
    }
}
