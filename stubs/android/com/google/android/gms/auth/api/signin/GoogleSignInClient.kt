// Stand-in for Google Sign-In's GoogleSignInClient: the real sign-in needs Google Play services.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(private val context: Context) {

    /**
     * The intent of the account picker. Nothing answers it here: a test stands for the user with
     * GoogleSignIn.signInAs(...) and then hands the activity its result.
     */
    fun getSignInIntent(): Intent =
        Intent(GoogleSignIn.SIGN_IN_ACTION).setPackage(context.packageName)

    /** Forgets the signed-in account. */
    fun signOut(): Task<Void> {
        GoogleSignIn.signOutStandIn()
        return Tasks.forResult(null)
    }
}
