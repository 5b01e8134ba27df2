// Stand-in for Google Play services' fused-location LocationCallback: the real one needs Google Play services.
package com.google.android.gms.location

/** Receives the updates asked for with FusedLocationProviderClient.requestLocationUpdates. */
abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}
