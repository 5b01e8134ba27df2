/*
 * Carries an app version's id, title and description in an Android Parcel. writeToParcel writes
 * the three strings in order, and CREATOR rebuilds a Version through the Parcel constructor, which
 * reads them back in that same order, so the two lists must change together.
 */
package com.example.mapber.models

import android.os.Parcel
import android.os.Parcelable

data class Version(
    val id: String,
    val title: String,
    val description: String
) : Parcelable {

    /**
     * Reads the values in the order writeToParcel writes them; each was written non-null.
     */
    constructor(p: Parcel) : this(
        p.readString()!!,
        p.readString()!!,
        p.readString()!!
    )

    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeString(id)
        p.writeString(title)
        p.writeString(description)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Version> {
        override fun createFromParcel(p: Parcel): Version = Version(p)
        override fun newArray(size: Int): Array<Version?> = arrayOfNulls(size)
    }
}
