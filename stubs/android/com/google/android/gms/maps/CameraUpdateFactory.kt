// Stand-in for Google Maps' CameraUpdateFactory: the real map needs Google Play services.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

object CameraUpdateFactory {
    /** Centres on latLng and keeps the zoom. */
    @JvmStatic
    fun newLatLng(latLng: LatLng): CameraUpdate = CameraUpdate(latLng, null)

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate(latLng, zoom)
}
