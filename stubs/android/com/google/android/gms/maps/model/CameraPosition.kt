// Stand-in for Google Maps' CameraPosition: the real map needs Google Play services.
package com.google.android.gms.maps.model

/** Where the map's camera looks: its centre and zoom level. */
class CameraPosition(val target: LatLng, val zoom: Float) {
    override fun toString(): String = "CameraPosition{target=$target, zoom=$zoom}"
}
