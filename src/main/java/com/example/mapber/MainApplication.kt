/*
 * Sets up process-wide services at start-up: the Volley request queue, the locale helper and the
 * Mobile Ads SDK.
 */
package com.example.mapber

import android.app.Application
import com.example.mapber.utils.LocaleHelper
import com.example.mapber.utils.VolleyNetwork
import com.google.android.gms.ads.MobileAds

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        VolleyNetwork.setRequestQueue(this)

        LocaleHelper.onCreate(this, "")

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
    }

}
