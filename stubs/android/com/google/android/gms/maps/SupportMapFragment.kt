// Stand-in for Google Maps' SupportMapFragment: the real map needs Google Play services.
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment

/**
 * A fragment whose view is a blank RelativeLayout holding, as the real map view does, an
 * ImageView tagged "GoogleMapMyLocationButton" (top right, shown while my-location is enabled)
 * and a view tagged "GoogleMapToolbar" (bottom right). getMapAsync hands the map over on the
 * main looper once the view exists.
 */
open class SupportMapFragment : Fragment() {

    private val handler = Handler(Looper.getMainLooper())
    private val pending = ArrayList<OnMapReadyCallback>()
    private var map: GoogleMap? = null
    private var myLocationButton: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val density = context.resources.displayMetrics.density
        val size = (40 * density + 0.5f).toInt()
        val margin = (12 * density + 0.5f).toInt()

        // The root only fills a flat background colour and draws no tiles or markers, and touches
        // pan nothing, unlike the real fragment's map view, so map input comes only through
        // GoogleMap's perform hooks.
        val root = RelativeLayout(context)
        root.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF))

        val button = ImageView(context)
        button.tag = "GoogleMapMyLocationButton"
        button.setImageResource(android.R.drawable.ic_menu_mylocation)
        button.setBackgroundColor(Color.WHITE)
        button.contentDescription = "My Location"
        // The real map also hides this button when UiSettings turns it off; here
        // isMyLocationEnabled alone decides.
        button.visibility = if (map?.isMyLocationEnabled == true) View.VISIBLE else View.GONE
        val buttonParams = RelativeLayout.LayoutParams(size, size)
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        buttonParams.setMargins(margin, margin, margin, margin)
        root.addView(button, buttonParams)
        myLocationButton = button

        val toolbar = View(context)
        toolbar.tag = "GoogleMapToolbar"
        val toolbarParams = RelativeLayout.LayoutParams(size, size)
        toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        toolbarParams.setMargins(margin, margin, margin, margin)
        root.addView(toolbar, toolbarParams)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (pending.isNotEmpty()) {
            deliverLater()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        myLocationButton = null
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        pending.add(callback)
        if (view != null) {
            deliverLater()
        }
    }

    private fun deliverLater() {
        handler.post {
            if (view == null || pending.isEmpty()) {
                return@post
            }
            val googleMap = map ?: GoogleMap { enabled ->
                myLocationButton?.visibility = if (enabled) View.VISIBLE else View.GONE
            }.also { map = it }
            val callbacks = ArrayList(pending)
            pending.clear()
            for (callback in callbacks) {
                callback.onMapReady(googleMap)
            }
        }
    }
}
