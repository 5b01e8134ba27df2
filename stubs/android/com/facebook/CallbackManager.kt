// Stand-in for the Facebook SDK's CallbackManager: Facebook Login cannot run here.
package com.facebook

import android.content.Intent

/**
 * The stand-in LoginButton answers its callback itself when clicked, so there is no activity
 * result to route: onActivityResult handles nothing and answers false.
 */
class CallbackManager private constructor() {

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManager()
    }
}
