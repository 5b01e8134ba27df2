// Stand-in for Google Maps' Marker: the real map needs Google Play services.
package com.google.android.gms.maps.model

/** A marker placed by GoogleMap.addMarker. remove() takes it off its map. */
class Marker internal constructor(val position: LatLng, private val onRemove: (Marker) -> Unit) {
    var tag: Any? = null
    private var icon: BitmapDescriptor? = null

    fun setIcon(icon: BitmapDescriptor?) {
        this.icon = icon
    }

    fun remove() {
        onRemove(this)
    }

    override fun toString(): String = "Marker{position=$position, tag=$tag}"
}
