// Stand-in for Google Sign-In's GoogleSignIn: the real sign-in needs Google Play services.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Google sign-in without Google: [signInAs] stands for the user picking an account on the
 * sign-in screen. Until then (and after GoogleSignInClient.signOut) nobody is signed in.
 */
object GoogleSignIn {
    internal const val SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN"

    /** The status code of a sign-in the user left without picking an account. */
    private const val SIGN_IN_CANCELLED = 12501

    @Volatile
    private var account: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(context)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = account

    /** The result of the sign-in intent: the picked account, or ApiException 12501 (cancelled). */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        // The intent is ignored here; the real call reads the result from it.
        val picked = account
        return if (picked != null) {
            Tasks.forResult(picked)
        } else {
            Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED, "Sign in cancelled")))
        }
    }

    /** Test hook: the user picks this account; it becomes the last signed-in account. */
    @JvmStatic
    fun signInAs(email: String, givenName: String, familyName: String): GoogleSignInAccount {
        val picked = GoogleSignInAccount(email.lowercase().hashCode().toUInt().toString(), email, givenName, familyName)
        account = picked
        return picked
    }

    internal fun signOutStandIn() {
        account = null
    }
}
