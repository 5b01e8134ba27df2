/*
 * Lets the signed-in user change their password. Tapping the change button runs changePass, which
 * first checks the form through isFormValid, then shows progress and posts the member id with the
 * old and new passwords. On success the screen closes; on error the progress is hidden and the
 * server's message is shown as a toast.
 */
package com.example.mapber.controllers

import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import com.example.mapber.Constants
import com.example.mapber.EstateManager
import com.example.mapber.R
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.VolleyNetwork
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ChangePassActivity : BaseActivity() {

    private lateinit var oldPassword: EditText
    private lateinit var newPassword: EditText
    private lateinit var reNewPassword: EditText

    override fun getLayoutResId() = R.layout.activity_change_pass

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        oldPassword = findViewById(R.id.old_password_edit_text)
        newPassword = findViewById(R.id.new_password_edit_text)
        reNewPassword = findViewById(R.id.re_new_password_edit_text)
        val changeButton = findViewById<Button>(R.id.change_button)
        changeButton.setOnClickListener {
            changePass()
        }
    }

    private fun changePass() {
        // When any check fails, nothing is sent and no progress is shown.
        if (!isFormValid) return
        showProgress(true)
        val url = Constants.SERVER_URL + "ChangePassword"
        val jsonRequest = JSONObject()
        try {

            // Needs a signed-in user; a null EstateManager.user throws here.
            jsonRequest.put("MEMBERID", EstateManager.user!!.id)
            jsonRequest.put("PASSWORDOLD", oldPassword.text.toString())
            jsonRequest.put("PASSWORDNEW", newPassword.text.toString())

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult( result: JSONArray) {
                // The returned array is not read, so any successful response closes the screen.
                finish()

            }

            override fun onError( error: String) {
                showProgress(false)
                MsgUtils.showToast(this@ChangePassActivity, error, true)
            }
        })
    }

    /**
     * Checks run in order and stop at the first failure, so only one problem is reported at a
     * time. An empty field gets a "required" error on that field.
     */
    private val isFormValid: Boolean
        get() {
            if (TextUtils.isEmpty(oldPassword.text.toString())) {
                oldPassword.error = getString(R.string.field_required)
                return false
            }

            if (TextUtils.isEmpty(newPassword.text.toString())) {
                newPassword.error = getString(R.string.field_required)
                return false
            }

            if (TextUtils.isEmpty(reNewPassword.text.toString())) {
                reNewPassword.error = getString(R.string.field_required)
                return false
            }

            // The two new-password entries must match exactly as strings. A mismatch shows a toast
            // instead of marking either field.
            if (!TextUtils.equals(newPassword.text.toString(), reNewPassword.text.toString())) {
                MsgUtils.showToast(this, getString(R.string.un_match_pass), false)
                return false
            }
            return true
        }
}
