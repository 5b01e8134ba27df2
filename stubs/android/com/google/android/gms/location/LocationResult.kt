// Stand-in for Google Play services' fused-location LocationResult: the real one needs Google Play services.
package com.google.android.gms.location

import android.location.Location

/** The locations of one update, oldest first. */
class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}
