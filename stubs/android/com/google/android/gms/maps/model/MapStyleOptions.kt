// Stand-in for Google Maps' MapStyleOptions: the real map needs Google Play services.
package com.google.android.gms.maps.model

import android.content.Context

/** A map style as JSON text. GoogleMap.setMapStyle parses it and answers false when it cannot. */
class MapStyleOptions(val json: String) {
    companion object {
        /** Reads the raw resource; a missing one throws Resources.NotFoundException. */
        @JvmStatic
        fun loadRawResourceStyle(context: Context, resourceId: Int): MapStyleOptions =
            context.resources.openRawResource(resourceId).use { MapStyleOptions(it.readBytes().toString(Charsets.UTF_8)) }
    }
}
