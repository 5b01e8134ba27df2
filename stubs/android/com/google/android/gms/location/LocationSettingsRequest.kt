// Stand-in for Google Play services' LocationSettingsRequest: the real settings check needs Google Play services.
package com.google.android.gms.location

/** The location requests whose settings SettingsClient.checkLocationSettings checks. */
class LocationSettingsRequest private constructor(
    internal val locationRequests: List<LocationRequest>,
    internal val alwaysShow: Boolean,
) {

    class Builder {
        private val requests = ArrayList<LocationRequest>()
        private var alwaysShow = false

        fun addLocationRequest(request: LocationRequest): Builder {
            requests.add(request)
            return this
        }

        fun setAlwaysShow(show: Boolean): Builder {
            alwaysShow = show
            return this
        }

        fun build(): LocationSettingsRequest = LocationSettingsRequest(ArrayList(requests), alwaysShow)
    }
}
