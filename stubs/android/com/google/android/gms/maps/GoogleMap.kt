// Stand-in for Google Maps' GoogleMap: the real map needs Google Play services.
package com.google.android.gms.maps

import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import org.json.JSONArray
import org.json.JSONException

/**
 * A map that draws nothing: it keeps its markers, camera, type, style, flags and listeners.
 * A camera move takes effect at once and ends, on the main looper, in the camera-idle listener.
 * Tests stand in for the user's touches with [performClick], [performLongClick] and
 * [performMarkerClick], and read what is on the map with [markers].
 */
class GoogleMap internal constructor(private val onMyLocationEnabled: (Boolean) -> Unit) {

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(latLng: LatLng)
    }

    fun interface OnMarkerClickListener {
        /** True when the listener handled the click; false lets the map centre on the marker. */
        fun onMarkerClick(marker: Marker): Boolean
    }

    private val handler = Handler(Looper.getMainLooper())
    private val markerList = ArrayList<Marker>()
    private var style: MapStyleOptions? = null
    private var mapClickListener: OnMapClickListener? = null
    private var mapLongClickListener: OnMapLongClickListener? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private var cameraIdleListener: OnCameraIdleListener? = null
    private var idlePending = false

    /** 1 normal, 2 satellite, 3 terrain, 4 hybrid, 0 none. */
    var mapType: Int = 1

    var isMyLocationEnabled: Boolean = false
        set(value) {
            // No permission check here; the real map throws SecurityException when location
            // permission is missing.
            field = value
            onMyLocationEnabled(value)
        }

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
        private set

    /** The markers on the map, oldest first. */
    val markers: List<Marker>
        get() = ArrayList(markerList)

    /** Keeps the style when its text is a JSON array of style rules; false when it cannot be parsed. */
    fun setMapStyle(style: MapStyleOptions?): Boolean {
        if (style != null) {
            try {
                JSONArray(style.json)
            } catch (e: JSONException) {
                return false
            }
        }
        this.style = style
        return true
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnMapLongClickListener(listener: OnMapLongClickListener?) {
        mapLongClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    fun animateCamera(update: CameraUpdate) {
        cameraPosition = update.applyTo(cameraPosition)
        if (!idlePending) {
            idlePending = true
            handler.post {
                idlePending = false
                cameraIdleListener?.onCameraIdle()
            }
        }
    }

    fun addMarker(options: MarkerOptions): Marker {
        val position = requireNotNull(options.latLng) { "latlng cannot be null - a position is required." }
        val marker = Marker(position) { markerList.remove(it) }
        markerList.add(marker)
        return marker
    }

    /** Removes every marker. */
    fun clear() {
        markerList.clear()
    }

    /** Test hook: a tap on the map at latLng (not on a marker). */
    fun performClick(latLng: LatLng) {
        mapClickListener?.onMapClick(latLng)
    }

    /** Test hook: a long press on the map at latLng. */
    fun performLongClick(latLng: LatLng) {
        mapLongClickListener?.onMapLongClick(latLng)
    }

    /**
     * Test hook: a tap on a marker of this map. Unless the listener answers true, the map
     * centres on the marker. Returns what the listener answered.
     */
    fun performMarkerClick(marker: Marker): Boolean {
        check(marker in markerList) { "the marker is not on this map" }
        val handled = markerClickListener?.onMarkerClick(marker) ?: false
        // The real map also opens the marker's info window; this only centres.
        if (!handled) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.position))
        }
        return handled
    }
}
