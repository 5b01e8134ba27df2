// Stand-in for Google Maps' MarkerOptions: the real map needs Google Play services.
package com.google.android.gms.maps.model

/** What GoogleMap.addMarker places: here only a position. */
class MarkerOptions {
    internal var latLng: LatLng? = null
        private set

    fun position(latLng: LatLng): MarkerOptions {
        this.latLng = latLng
        return this
    }
}
