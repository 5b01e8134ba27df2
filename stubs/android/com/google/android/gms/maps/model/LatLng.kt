// Stand-in for Google Maps' LatLng: the real one comes with the map, which needs Google Play services.
package com.google.android.gms.maps.model

import android.os.Parcel
import android.os.Parcelable

/** A point in degrees. The fields are plain public fields, as SphericalUtil reads them. */
class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    override fun describeContents(): Int = 0

    /**
     * Real LatLng clamps latitude and wraps longitude; this keeps both raw.
     */
    override fun equals(other: Any?): Boolean =
        other is LatLng && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "lat/lng: ($latitude,$longitude)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LatLng> = object : Parcelable.Creator<LatLng> {
            override fun createFromParcel(source: Parcel): LatLng = LatLng(source.readDouble(), source.readDouble())
            override fun newArray(size: Int): Array<LatLng?> = arrayOfNulls(size)
        }
    }
}
