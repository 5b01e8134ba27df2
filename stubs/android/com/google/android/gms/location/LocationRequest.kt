// Stand-in for Google Play services' fused-location LocationRequest: the real one needs Google Play services.
package com.google.android.gms.location

/** How often updates are wanted (milliseconds) and how precise. */
class LocationRequest {
    var interval: Long = 3_600_000
    var fastestInterval: Long = 600_000
    var maxWaitTime: Long = 0
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}
