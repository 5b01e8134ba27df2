/*
 * Shows the signed-in user's profile from EstateManager.user and lets them change the full name
 * and phone number. Email and username are filled in for display only and are never sent. update
 * posts the ID, name and phone to UpdateUserProfile. On success it copies the same values into the
 * shared user object and calls EstateManager.refreshMenu, so other screens pick up the change.
 * EstateManager.user must be set before this screen opens, since each access uses !!.
 */
package com.example.mapber.controllers

import android.os.Bundle
import android.text.TextUtils
import android.view.View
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

class UserInfoActivity : BaseActivity() {

    private lateinit var fullName: EditText
    private lateinit var phoneNumber: EditText

    override fun getLayoutResId(): Int = R.layout.activity_user_info

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fullName = findViewById(R.id.full_name_edit_text)
        phoneNumber = findViewById(R.id.phone_number_edit_text)
        val email = findViewById<EditText>(R.id.email_edit_text)
        val username = findViewById<EditText>(R.id.username_edit_text)
        val updateButton = findViewById<Button>(R.id.update_button)

        // Throws a NullPointerException if no user is held in EstateManager.
        fullName.setText(EstateManager.user!!.fullName)
        phoneNumber.setText(EstateManager.user!!.phoneNumber)
        email.setText(EstateManager.user!!.email)
        username.setText(EstateManager.user!!.userName)

        updateButton.setOnClickListener { update() }
    }

    private fun update() {
        if (!isFormValid()) return

        showProgress(true)

        val url = Constants.SERVER_URL + "UpdateUserProfile"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("ID", EstateManager.user!!.id)
            jsonRequest.put("FULL_NAME",     fullName.text.toString())
            jsonRequest.put("PHONE",    phoneNumber.text.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                showProgress(false)

                // Reads the fields when the response arrives, not when the request was sent, so
                // edits made in the meantime are stored locally even though they were not sent.
                EstateManager.user!!.fullName = fullName.text.toString()
                EstateManager.user!!.phoneNumber = phoneNumber.text.toString()
                EstateManager.refreshMenu()
                MsgUtils.showToast(
                        this@UserInfoActivity,
                        getString(R.string.update_user_info_success),
                        false
                )
            }

            override fun onError(error: String) {
                showProgress(false)
                MsgUtils.showToast(this@UserInfoActivity, error, false)
            }
        })
    }

    /**
     * Only the full name is required; an empty phone number is sent as an empty string.
     */
    private fun isFormValid(): Boolean {
        if (TextUtils.isEmpty(fullName.text.toString())) {
            fullName.error = getString(R.string.field_required)
            return false
        }
        return true
    }
}
