/*
 * Collects a withdrawal request (title, amount, holder name, account number and bank) and posts it
 * to the server as JSON. onCreate binds the views, prefills the holder name from
 * EstateManager.user and wires the two buttons. The send button runs sendRequest, which validates
 * with isFormValid and then hides the form behind the progress view while the Volley request runs.
 * On success it sets RESULT_OK, shows a toast and finishes. On error it restores the form and
 * shows the error text so the user can try again.
 */
package com.example.mapber.controllers

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.example.mapber.Constants
import com.example.mapber.EstateManager
import com.example.mapber.R
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.VolleyNetwork
import com.example.mapber.views.CurrencyEditText
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WithdrawalActivity : AppCompatActivity() {

    private lateinit var mainLayout: View
    private lateinit var progressBar: View

    private lateinit var title: EditText
    private lateinit var money: CurrencyEditText

    private lateinit var fullName: EditText
    private lateinit var accountNumber: EditText
    private lateinit var bank: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdrawal_req)

        // Stops a tap outside a dialog-styled window from closing it, so only cancel or a
        // successful send ends the screen.
        setFinishOnTouchOutside(false)

        mainLayout = findViewById(R.id.main_layout)
        progressBar = findViewById(R.id.progress_bar)

        title = findViewById(R.id.title_edit_text)
        money = findViewById(R.id.money_edit_text)

        fullName = findViewById(R.id.full_name_edit_text)
        accountNumber = findViewById(R.id.account_number_edit_text)
        bank = findViewById(R.id.bank_edit_text)

        // The !! throws if EstateManager.user is null, so a user must be set before this screen
        // starts.
        fullName.setText(EstateManager.user!!.fullName)

        findViewById<Button>(R.id.send_button).setOnClickListener {
            sendRequest()
        }

        findViewById<Button>(R.id.cancel_button).setOnClickListener {
            finish()
        }
    }

    private fun sendRequest() {
        if (!isFormValid()) return

        // Swaps the form for the progress view so send cannot be pressed again mid-request; both
        // callbacks swap them back.
        progressBar.visibility = View.VISIBLE
        mainLayout.visibility = View.GONE

        val url = Constants.SERVER_URL + "InsertUserMemberWalletRequire"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("TITLE", title.text.toString())
            // The amount sent is the same getOriginalText value that isFormValid parsed as a Long.
            jsonRequest.put("AMOUNT", money.getOriginalText())
            jsonRequest.put("FULL_NAME", fullName.text.toString())
            jsonRequest.put("ACCOUNT_NUMBER", accountNumber.text.toString())
            jsonRequest.put("ACCOUNT_BANK", bank.text.toString())
            jsonRequest.put("CAT_CURRENCY_ID", EstateManager.user!!.currencyId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                progressBar.visibility = View.GONE
                mainLayout.visibility = View.VISIBLE

                // Tells the launching screen that a request was recorded; the error path sets no
                // result, so the screen stays open.
                setResult(Activity.RESULT_OK)
                MsgUtils.showToast(this@WithdrawalActivity, getString(R.string.withdrawal_request_ok), false)

                finish()
            }

            override fun onError(error: String) {
                progressBar.visibility = View.GONE
                mainLayout.visibility = View.VISIBLE
                MsgUtils.showToast(this@WithdrawalActivity, error, false)
            }
        })
    }

    private fun isFormValid(): Boolean {
        // Branches are checked in order, so only the first empty field is flagged and nothing is
        // sent; later fields are checked once it is filled.
        return when {
            TextUtils.isEmpty(title.text.toString()) -> {
                title.error = getString(R.string.field_required)
                false
            }
            TextUtils.isEmpty(money.text.toString()) -> {
                money.error = getString(R.string.field_required)
                false
            }
            TextUtils.isEmpty(fullName.text.toString()) -> {
                fullName.error = getString(R.string.field_required)
                false
            }
            TextUtils.isEmpty(accountNumber.text.toString()) -> {
                accountNumber.error = getString(R.string.field_required)
                false
            }
            TextUtils.isEmpty(bank.text.toString()) -> {
                bank.error = getString(R.string.field_required)
                false
            }
            else -> {
                // The amount must be positive and must not exceed the money left
                val amount = money.getOriginalText().toLong()
                // With leftMoney 500, an amount of 500 passes, while 0 or 501 shows the
                // invalid-money toast; toLong throws if the original text is not a plain integer.
                if (amount <= 0L || amount > EstateManager.leftMoney) {
                    MsgUtils.showToast(this, getString(R.string.money_invalid), false)
                    false
                } else
                    true
            }
        }
    }
}
