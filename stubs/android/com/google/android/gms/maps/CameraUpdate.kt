// Stand-in for Google Maps' CameraUpdate: the real map needs Google Play services.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

/** A camera move made by CameraUpdateFactory: a new centre and, when given, a new zoom. */
class CameraUpdate internal constructor(private val target: LatLng, private val zoom: Float?) {
    internal fun applyTo(current: CameraPosition): CameraPosition = CameraPosition(target, zoom ?: current.zoom)
}
