/*
 * Signs a member in by one of three routes: username and password posted to GetUserMember, a
 * Google account, or a Facebook login whose Graph profile is then fetched. The two social routes
 * meet in processLoginByGoogleOrFacebook, which posts the email to
 * GetUserMemberByGoogleAndFacebook. Every request also carries location and device/OS identifiers.
 * When a user comes back, EstateManager.user is set, the menu is refreshed, a comma-joined summary
 * is saved under Constants.PREF_USER and the activity finishes. An empty social lookup opens
 * SignUpActivity with a prefilled User instead.
 */
package com.example.mapber.controllers

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.example.mapber.Constants
import com.example.mapber.EstateManager
import com.example.mapber.R
import com.example.mapber.models.User
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.Utils
import com.example.mapber.utils.VolleyNetwork
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Arrays

class SignInActivity : BaseActivity() {
    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Stays null until onCreate creates it; onActivityResult checks for null before forwarding
     * Facebook results.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Token from the last successful Facebook login, used for the Graph "me" request.
     */
    var mAccessToken: AccessToken? = null


    private val RC_SIGN_IN_GOOGLE: Int = 9001
    /**
     * onActivityResult forwards results with this request code to callbackManager.
     */
    private val RC_SIGN_IN_FACEBOOK: Int = 64206

    override fun getLayoutResId() = R.layout.activity_sign_in

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        username = findViewById(R.id.username_edit_text)
        password = findViewById(R.id.password_edit_text)
        val signInButton = findViewById<Button>(R.id.sign_in_button)
        signInButton.setOnClickListener { signIn() }
        val forgetPassTextView = findViewById<TextView>(R.id.forget_pass_text_view)
        forgetPassTextView.setOnClickListener {
            val intent = Intent(this, ForgetPassActivity::class.java)
            startActivity(intent)
        }
        val clickHereTextView = findViewById<TextView>(R.id.click_here_text_view)
        clickHereTextView.setOnClickListener {
            val intent = Intent(this, SignUpActivity::class.java)
            startActivity(intent)
        }


        // Asks for the email scope so account.email, which the server lookup is keyed on, is
        // filled in.
        val gso : GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        val signInButtonGoogle = findViewById<SignInButton>(R.id.sign_in_button_google)
        // Assumes the first child of SignInButton is its label TextView; the cast throws
        // otherwise.
        val textInButtonGoogle = signInButtonGoogle.getChildAt(0) as TextView
        textInButtonGoogle.setText(getString(R.string.sign_in_google))
        signInButtonGoogle.setOnClickListener { googleSignIn() }


        val signInButtonFacebook = findViewById<LoginButton>(R.id.sign_in_button_facebook)
        // The user may decline the email permission, which is why onCompleted checks has("email").
        signInButtonFacebook.setReadPermissions(Arrays.asList(
            "public_profile", "email"))

        callbackManager = CallbackManager.Factory.create()
        // The Facebook SDK delivers results to this callback only through
        // callbackManager.onActivityResult in onActivityResult.
        signInButtonFacebook.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {

            // Shows progress, then requests the profile asynchronously. onCompleted passes the
            // names and email on to processLoginByGoogleOrFacebook. A missing first_name or
            // last_name throws JSONException, which only turns the progress off.
            override fun onSuccess(loginResult: LoginResult) {
                mAccessToken = loginResult.accessToken
                showProgress(true)
                val request =
                    GraphRequest.newMeRequest(
                        mAccessToken,
                        object : GraphRequest.GraphJSONObjectCallback {
                            override fun onCompleted(jsonObject: JSONObject, response: GraphResponse?) {
                                try {
                                    val personID = jsonObject.getString("id")
                                    val personGivenName = jsonObject.getString("first_name")
                                    val personFamilyName = jsonObject.getString("last_name")
                                    var personEmail = ""
                                    // With no email in the response, an empty string is sent to
                                    // the server.
                                    if (jsonObject.has("email") == true ) {
                                        personEmail = jsonObject.getString("email")
                                    }
                                    processLoginByGoogleOrFacebook(personEmail, personFamilyName, personGivenName)
                                } catch (e: JSONException) {
                                    showProgress(false)
                                }
                            }
                        })
                // Only id, first_name, last_name and email are read from the fields requested
                // here.
                val parameters = Bundle()
                parameters.putString(
                    "fields",
                    "id,first_name,last_name,email,gender,birthday"
                )
                request.setParameters(parameters)
                request.executeAsync()
            }

            override fun onCancel() {
                MsgUtils.showToast(this@SignInActivity, "Loi dang nhap facebook 1", true)
            }

            override fun onError(exception: FacebookException) {
                MsgUtils.showToast(this@SignInActivity, "Loi dang nhap facebook 2", true)

            }
        })
    }

    /**
     * Opens Google's account picker. The result comes back in onActivityResult under
     * RC_SIGN_IN_GOOGLE.
     */
    private fun googleSignIn() {
        val signInIntent = googleSignInClient.getSignInIntent()
        startActivityForResult(signInIntent, RC_SIGN_IN_GOOGLE)
    }

    private fun faceBookSignIn() {

    }


    /**
     * Routes results by request code. The Google branch starts the server lookup itself, while the
     * Facebook branch hands the data to callbackManager, which calls the callback registered in
     * onCreate.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN_GOOGLE) {
            try {
                // On RESULT_OK the account is read with getLastSignedInAccount rather than from
                // the data intent. Any other result code, or no account, shows
                // network_error_google, and the progress indicator is never shown.
                val account: GoogleSignInAccount? = if (resultCode == RESULT_OK) GoogleSignIn.getLastSignedInAccount(this) else null
                if (account == null) {
                    MsgUtils.showToast(this, getString(R.string.network_error_google), true)
                    return
                }
                val personDisplayName = account.displayName
                val personGivenName = account.givenName
                val personFamilyName = account.familyName
                val personEmail = account.email
                val personID = account.id
                val personPhoto = account.getPhotoUrl()
                showProgress(true)
                // Given and family names may be null; they are passed on as they are.
                processLoginByGoogleOrFacebook(personEmail, personFamilyName, personGivenName)
            } catch (e: ApiException) {
                MsgUtils.showToast(this, e.message.toString(), true)
            }
        }

        if (requestCode == RC_SIGN_IN_FACEBOOK) {
            if (callbackManager == null) {
                MsgUtils.showToast(this, "Loi dang nahp", true)
                return
            }
            callbackManager?.let { it.onActivityResult(requestCode, resultCode, data) }
        }


    }

    /**
     * Called from both social routes after progress is shown. It sends the same device descriptor
     * as signIn, with the email in place of the credentials. A null email is sent as the text
     * "null" because toString() is called on a nullable String.
     */
    fun processLoginByGoogleOrFacebook(personEmail: String?, personFamilyName: String?, personGivenName: String? ) {
        val url = Constants.SERVER_URL + "GetUserMemberByGoogleAndFacebook"
        val jsonRequest = JSONObject()
        jsonRequest.put("EMAIL", personEmail.toString())
        jsonRequest.put("LATITUDE", EstateManager.latitude)
        jsonRequest.put("LONGITUDE", EstateManager.longitude)
        jsonRequest.put("MANUFACTURE", Build.MANUFACTURER)
        jsonRequest.put("SERIAL_NUMBER", Utils.getSerialNumber(this))
        jsonRequest.put("IMEI", Utils.getImei(this))
        jsonRequest.put("OS_NAME", Constants.OS_NAME)
        jsonRequest.put("OS_VERSION", Build.VERSION.RELEASE)
        jsonRequest.put("OS_BUILDDATE", Build.TIME.toString())
        jsonRequest.put("DEVICE_ID", Utils.getDeviceId(this))
        jsonRequest.put("DEVICE_CODE", Build.PRODUCT)
        jsonRequest.put("DEVICE_NAME", Build.MODEL)
        jsonRequest.put("DEVICE_VERSION", Build.VERSION.SDK_INT.toString())
        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {

                override fun onResult(result: JSONArray) {
                    try {
                        // An empty array means the server has no member for this email.
                        if (result.length() <= 0) {
                            // No account yet for this email: continue to sign-up with the known details
                            val intent = Intent(this@SignInActivity, SignUpActivity::class.java)
                            // Arguments follow getUser's order (id, full name, email, phone, user
                            // name, currency id), so the given name fills the user-name slot. For
                            // example, family "Doe" and given "Jane" give the full name "Doe
                            // Jane"; a null part prints as "null".
                            intent.putExtra(SignUpActivity.EXTRAS_USER, User(
                                "",
                                personFamilyName + " " + personGivenName,
                                personEmail,
                                "",
                                personGivenName,
                                ""
                            ))
                            startActivity(intent)
                            showProgress(false)
                            // Returning here skips finish(), so this activity stays under the
                            // sign-up screen.
                            return
                        } else {
                            // Only the first element is used. Missing keys throw and land in the
                            // catch below.
                            val user = getUser(result.getJSONObject(0))
                            EstateManager.user = user
                            EstateManager.refreshMenu()
                            // Persist the user's id, full name, e-mail, phone and user name comma-separated
                            val userString = listOf(user.id, user.fullName, user.email, user.phoneNumber, user.userName).joinToString(",")
                            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@SignInActivity)
                            val editor = sharedPreferences.edit()
                            editor.putString(Constants.PREF_USER, userString)
                            // apply() saves asynchronously, so finish() does not wait for the
                            // write.
                            editor.apply()

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showProgress(false)
                        MsgUtils.showToast(this@SignInActivity, getString(R.string.sign_in_failed), true)
                        return
                    }
                    // Reached only after a user has been stored; it returns to the previous
                    // activity.
                    finish()
                }
                override fun onError(error: String) {
                    showProgress(false)
                    // The error text from VolleyNetwork is shown unchanged.
                    MsgUtils.showToast(this@SignInActivity, error, true)
                }
            })
    }


    /**
     * Validates the form, shows progress, builds the credential and device payload and posts it.
     * The callbacks either store the user and finish, or hide progress and show a message.
     */
    private fun signIn() {

        if (!isFormValid()) {
            return
        }

        showProgress(true)

        val url = Constants.SERVER_URL + "GetUserMember"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("USER_NAME", username.text.toString())
            jsonRequest.put("PASSWORD", password.text.toString())
            jsonRequest.put("LATITUDE", EstateManager.latitude)
            jsonRequest.put("LONGITUDE", EstateManager.longitude)
            jsonRequest.put("MANUFACTURE", Build.MANUFACTURER)
            jsonRequest.put("SERIAL_NUMBER", Utils.getSerialNumber(this))
            jsonRequest.put("IMEI", Utils.getImei(this))
            jsonRequest.put("OS_NAME", Constants.OS_NAME)
            jsonRequest.put("OS_VERSION", Build.VERSION.RELEASE)
            jsonRequest.put("OS_BUILDDATE", Build.TIME.toString())
            jsonRequest.put("DEVICE_ID", Utils.getDeviceId(this))
            jsonRequest.put("DEVICE_CODE", Build.PRODUCT)
            jsonRequest.put("DEVICE_NAME", Build.MODEL)
            jsonRequest.put("DEVICE_VERSION", Build.VERSION.SDK_INT.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {

            override fun onResult(result: JSONArray) {
                try {
                    // An empty array makes getJSONObject(0) throw, so rejected credentials end in
                    // the sign_in_failed message below.
                    val user = getUser(result.getJSONObject(0))

                    EstateManager.user = user
                    EstateManager.refreshMenu()

                    // Persist the user's id, full name, e-mail, phone and user name comma-separated
                    val userString = listOf(user.id, user.fullName, user.email, user.phoneNumber, user.userName).joinToString(",")


                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@SignInActivity)
                    val editor = sharedPreferences.edit()
                    editor.putString(Constants.PREF_USER, userString)
                    editor.apply()



                } catch (e: Exception) {
                    e.printStackTrace()
                    showProgress(false)
                    MsgUtils.showToast(this@SignInActivity, getString(R.string.sign_in_failed), true)
                    return
                }
                finish()
            }
            override fun onError(error: String) {
                showProgress(false)
                MsgUtils.showToast(this@SignInActivity, error, true)
            }
        })
    }

    /**
     * Checks the username first and stops at the first empty field, so when both are empty only
     * the username shows the error.
     */
    private fun isFormValid(): Boolean {
        if (TextUtils.isEmpty(username.text.toString())) {
            username.setError(getString(R.string.field_required))
            return false
        }
        if (TextUtils.isEmpty(password.text.toString())) {
            password.setError(getString(R.string.field_required))
            return false
        }
        return true
    }

    /**
     * Each getString throws JSONException if its key is missing. Both onResult handlers catch it
     * as a sign-in failure.
     */
    private fun getUser(jsonObject: JSONObject) : User {
        val identityId = jsonObject.getString("Id")
        val fullName = jsonObject.getString("FullName")
        val email = jsonObject.getString("Email")
        val phoneNumber = jsonObject.getString("Tel")
        val userName = jsonObject.getString("UserName")
        val currencyId = jsonObject.getString("CatCurrencyId")
        return User(
            identityId,
            fullName,
            email,
            phoneNumber,
            userName,
            currencyId
        )
    }


}
