// Stand-in for Google Play services' location SettingsClient: the real settings check needs Google Play services.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Checks the device's location setting through LocationManager: the task succeeds when the GPS
 * provider is on, and otherwise fails with a ResolvableApiException whose resolution opens the
 * system's location settings.
 */
class SettingsClient internal constructor(private val context: Context) {

    /**
     * Ignores the request and checks only GPS; Play services checks against the requests'
     * priorities.
     */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forResult(LocationSettingsResponse())
        }
        val resolution = PendingIntent.getActivity(
            context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)
        val status = Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is turned off", resolution)
        return Tasks.forException(ResolvableApiException(status))
    }
}
