// Stand-in for the Facebook SDK's GraphResponse: the Graph API cannot be reached here.
package com.facebook

import org.json.JSONObject

/** The answer of a stand-in Graph request: the JSON object, or null when there was no token. */
class GraphResponse internal constructor(val jsonObject: JSONObject?)
