/*
 * Shows a feedback form that is pre-filled from the logged-in user, checks it, and posts name,
 * email and message to the server. The screen switches between three views: the form, a progress
 * bar while sending, and a confirmation layout on success. On error the form comes back with its
 * text intact and the error is shown as a toast. Touches outside the window don't close it, so it
 * can only be left with the buttons or Back.
 */
package com.example.mapber.controllers

import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.example.mapber.Constants
import com.example.mapber.EstateManager
import com.example.mapber.R
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.VolleyNetwork
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FeedbackActivity : AppCompatActivity() {

    private lateinit var feedbackLayout: View
    private lateinit var feedbackOkLayout: View
    private lateinit var progressBar: View
    private lateinit var fullName: EditText
    private lateinit var email: EditText
    private lateinit var content: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        setFinishOnTouchOutside(false)

        feedbackLayout = findViewById(R.id.feedback_layout)
        feedbackOkLayout = findViewById(R.id.feedback_ok_layout)
        progressBar = findViewById(R.id.progress_bar)

        fullName = findViewById(R.id.full_name_edit_text)
        email = findViewById(R.id.email_edit_text)
        content = findViewById(R.id.content_edit_text)
        // Both fields stay editable, so a logged-in user can still change the pre-filled name or
        // email.
        if (EstateManager.user != null) {
            fullName.setText(EstateManager.user!!.fullName)
            email.setText(EstateManager.user!!.email)
        }

        val sendButton: Button = findViewById(R.id.send_button)
        sendButton.setOnClickListener { sendFeedback() }

        val cancelButton: Button = findViewById(R.id.cancel_button)
        cancelButton.setOnClickListener { finish() }

        val closeButton: Button = findViewById(R.id.close_button)
        closeButton.setOnClickListener { finish() }
    }

    private fun sendFeedback() {
        if (!isFormValid()) return
        // The form is hidden while the request runs, so the send button can't be pressed again
        // until an error brings it back.
        progressBar.visibility = View.VISIBLE
        feedbackLayout.visibility = View.GONE
        val url = Constants.SERVER_URL + "InsertUtilFeedBack"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("FULL_NAME", fullName.text.toString())
            jsonRequest.put("EMAIL", email.text.toString())
            jsonRequest.put("CONTENT", content.text.toString())
        } catch (e: JSONException) { e.printStackTrace() }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                progressBar.visibility = View.GONE
                // The form stays hidden, leaving only the confirmation layout on screen.
                feedbackOkLayout.visibility = View.VISIBLE
            }

            override fun onError(error: String) {
                progressBar.visibility = View.GONE
                feedbackLayout.visibility = View.VISIBLE
                MsgUtils.showToast(this@FeedbackActivity, error, true)
            }
        })
    }

    /**
     * Checks run in order and stop at the first failure: with an empty name and a bad email, only
     * the name gets an error. Empty fields get an inline error, while a badly formed email,
     * checked only once all three are filled, gets a centred toast instead.
     */
    private fun isFormValid(): Boolean {
        when {
            TextUtils.isEmpty(fullName.text.toString()) -> {
                fullName.error = getString(R.string.field_required)
                return false }

            TextUtils.isEmpty(email.text.toString()) -> {
                email.error = getString(R.string.field_required)
                return false }

            TextUtils.isEmpty(content.text.toString()) -> {
                content.error = getString(R.string.field_required)
                return false }

            !Patterns.EMAIL_ADDRESS.matcher(email.text.toString()).matches() -> {
                MsgUtils.showToast(this@FeedbackActivity,
                        getString(R.string.email_invalid), Gravity.CENTER, 0, 0, false) }

            else -> return true
        }
        // Reached only from the invalid-email branch, which does not return by itself.
        return false
    }
}
