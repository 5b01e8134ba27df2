// Stand-in for the Facebook SDK's FacebookException: Facebook Login cannot run here.
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)
