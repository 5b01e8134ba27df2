// Stand-in for the Facebook SDK's GraphRequest: the Graph API cannot be reached here.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * Only the "me" request: it answers the profile of the stand-in account the token belongs to,
 * with the fields named in the "fields" parameter (id and name when none), on the main thread.
 */
class GraphRequest private constructor(
    private val accessToken: AccessToken?,
    private val callback: GraphJSONObjectCallback?,
) {
    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject, response: GraphResponse?)
    }

    private var parameters = Bundle()

    fun setParameters(parameters: Bundle) {
        this.parameters = parameters
    }

    fun executeAsync() {
        Handler(Looper.getMainLooper()).post {
            val profile = accessToken?.profile
            val answer = JSONObject()
            if (profile != null) {
                val fields = parameters.getString("fields") ?: "id,name"
                for (field in fields.split(',').map { it.trim() }) {
                    if (profile.has(field)) {
                        answer.put(field, profile.get(field))
                    }
                }
            }
            callback?.onCompleted(answer, GraphResponse(if (profile != null) answer else null))
        }
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?): GraphRequest =
            GraphRequest(accessToken, callback)
    }
}
