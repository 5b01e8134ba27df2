// Stand-in for AdMob's MobileAds: ads cannot be served here.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /** Does nothing: there is no ad service to start. */
    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {}
}
