// Stand-in for Google Play services' LocationServices: the real fused location needs Google Play services.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context)

    @JvmStatic
    fun getSettingsClient(context: Context): SettingsClient = SettingsClient(context)
}
