// Stand-in for the Facebook SDK's FacebookCallback: Facebook Login cannot run here.
package com.facebook

/** How a login ends: success, cancel (nobody signed in) or error. Called on the main thread. */
interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}
