// Stand-in for Google Maps' BitmapDescriptor: the real map needs Google Play services.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/** A marker image. */
class BitmapDescriptor internal constructor(val bitmap: Bitmap)
