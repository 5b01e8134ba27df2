/*
 * Holds a broker's contact and profile fields, all nullable, and makes them Parcelable so they can
 * be passed in an Intent or Bundle. The Parcel constructor reads the six strings in exactly the
 * order writeToParcel writes them. Reordering either side without the other would shift every
 * field.
 */
package com.example.mapber.models

import android.os.Parcel
import android.os.Parcelable

data class Broker(
    val fullName: String?,
    val phoneNumber: String?,
    val email: String?,
    val address: String?,
    val selfInfo: String?,
    val pictureUrl: String?
) : Parcelable {

    constructor(p: Parcel) : this(
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString(),
        p.readString()
    )

    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeString(fullName)
        p.writeString(phoneNumber)
        p.writeString(email)
        p.writeString(address)
        p.writeString(selfInfo)
        p.writeString(pictureUrl)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Broker> {
        override fun createFromParcel(p: Parcel): Broker = Broker(p)
        override fun newArray(size: Int): Array<Broker?> = arrayOfNulls(size)
    }
}
