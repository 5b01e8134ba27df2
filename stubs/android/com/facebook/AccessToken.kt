// Stand-in for the Facebook SDK's AccessToken: Facebook Login cannot run here.
package com.facebook

import org.json.JSONObject

/**
 * The token of a stand-in login: it carries the profile the "me" request answers (only the
 * fields the granted permissions allow).
 */
class AccessToken internal constructor(
    val token: String,
    val userId: String,
    internal val profile: JSONObject,
)
