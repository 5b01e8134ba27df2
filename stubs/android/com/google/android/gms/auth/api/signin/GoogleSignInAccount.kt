// Stand-in for Google Sign-In's GoogleSignInAccount: the real sign-in needs Google Play services.
package com.google.android.gms.auth.api.signin

import android.net.Uri

/** The account picked through GoogleSignIn.signInAs. */
class GoogleSignInAccount internal constructor(
    val id: String?,
    val email: String?,
    val givenName: String?,
    val familyName: String?,
) {
    val displayName: String?
        get() = listOfNotNull(givenName, familyName).joinToString(" ").ifEmpty { null }

    /** The stand-in accounts have no picture. */
    fun getPhotoUrl(): Uri? = null

    override fun toString(): String = "GoogleSignInAccount{id=$id, email=$email}"
}
