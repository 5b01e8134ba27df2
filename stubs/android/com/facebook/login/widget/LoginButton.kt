// Stand-in for the Facebook SDK's LoginButton: Facebook Login cannot run here.
package com.facebook.login.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.Button
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.login.LoginResult
import org.json.JSONObject
import java.util.UUID

/**
 * A button that logs in through the stand-in: a click answers the registered callback on the
 * main thread, with a LoginResult when a test has signed an account in with [signInAs], and
 * with onCancel otherwise. The e-mail reaches the profile only when "email" was asked for.
 */
class LoginButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.buttonStyle,
) : Button(context, attrs, defStyleAttr) {

    private class Account(val id: String, val firstName: String, val lastName: String, val email: String?)

    private var readPermissions: List<String> = emptyList()
    private var callback: FacebookCallback<LoginResult>? = null

    init {
        if (text.isNullOrEmpty()) {
            text = "Log in with Facebook"
        }
        setOnClickListener { logIn() }
    }

    fun setReadPermissions(permissions: List<String>) {
        readPermissions = ArrayList(permissions)
    }

    /**
     * The callbackManager is ignored here; the SDK's button registers with it.
     */
    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>) {
        this.callback = callback
    }

    private fun logIn() {
        val target = callback ?: return
        val user = account
        val permissions = readPermissions
        Handler(Looper.getMainLooper()).post {
            if (user == null) {
                target.onCancel()
                return@post
            }
            val profile = JSONObject()
            profile.put("id", user.id)
            profile.put("first_name", user.firstName)
            profile.put("last_name", user.lastName)
            profile.put("name", "${user.firstName} ${user.lastName}")
            if (user.email != null && "email" in permissions) {
                profile.put("email", user.email)
            }
            target.onSuccess(LoginResult(AccessToken(UUID.randomUUID().toString(), user.id, profile)))
        }
    }

    companion object {
        @Volatile
        private var account: Account? = null

        /** Test hook: the account the Facebook login accepts from now on. */
        @JvmStatic
        fun signInAs(id: String, firstName: String, lastName: String, email: String?) {
            account = Account(id, firstName, lastName, email)
        }

        /** Test hook: nobody is signed in any more; a click on the button then cancels. */
        @JvmStatic
        fun signOut() {
            account = null
        }
    }
}
