// Stand-in for Google Play services' FusedLocationProviderClient: the real one needs Google Play services.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Location updates from the device's LocationManager (GPS provider): each location it reports
 * reaches the callback as a LocationResult on the given looper (the main looper when none).
 * A last known GPS location is handed over first, as the fused provider does with a recent fix.
 * Asking again with the same callback replaces its earlier request.
 */
class FusedLocationProviderClient internal constructor(context: Context) {

    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** Needs the ACCESS_FINE_LOCATION permission, as LocationManager does. */
    fun requestLocationUpdates(request: LocationRequest?, callback: LocationCallback?, looper: Looper?): Task<Void> {
        requireNotNull(request) { "request can't be null" }
        requireNotNull(callback) { "callback can't be null" }
        removeLocationUpdates(callback)
        val listener = LocationListener { location: Location ->
            callback.onLocationResult(LocationResult(listOf(location)))
        }
        val target = looper ?: Looper.getMainLooper()
        // Only GPS and fastestInterval are used; interval, priority and maxWaitTime are ignored,
        // unlike the fused provider.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval, 0f, listener, target)
        listeners[callback] = listener
        val last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (last != null) {
            Handler(target).post {
                if (listeners[callback] === listener) {
                    callback.onLocationResult(LocationResult(listOf(last)))
                }
            }
        }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback?): Task<Void> {
        val listener = listeners.remove(callback)
        if (listener != null) {
            manager.removeUpdates(listener)
        }
        return Tasks.forResult(null)
    }
}
