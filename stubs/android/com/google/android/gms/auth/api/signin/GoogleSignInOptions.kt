// Stand-in for Google Sign-In's GoogleSignInOptions: the real sign-in needs Google Play services.
package com.google.android.gms.auth.api.signin

/** What the app asks of the account. The stand-in account always carries its e-mail and names. */
class GoogleSignInOptions private constructor() {

    /**
     * Ignores the options given and requestEmail, unlike the real builder.
     */
    class Builder(options: GoogleSignInOptions) {
        fun requestEmail(): Builder = this

        fun build(): GoogleSignInOptions = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
