/*
 * Carries a news item between screens in an Android Parcel. writeToParcel writes the five strings
 * in declaration order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order.
 */
package com.example.mapber.models

import android.os.Parcel
import android.os.Parcelable

data class News(
    val title: String,
    val description: String,
    val content: String,
    val lastUpdate: String,
    val pictureUrl: String
) : Parcelable {

    /**
     * Reads the values in the order writeToParcel writes them; each was written non-null.
     */
    constructor(p: Parcel) : this(
        p.readString()!!,
        p.readString()!!,
        p.readString()!!,
        p.readString()!!,
        p.readString()!!
    )

    /**
     * Any change to the order of these writes needs the same change in the Parcel constructor, or
     * the fields come back swapped.
     */
    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeString(title)
        p.writeString(description)
        p.writeString(content)
        p.writeString(lastUpdate)
        p.writeString(pictureUrl)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<News> {
        override fun createFromParcel(p: Parcel): News = News(p)
        override fun newArray(size: Int): Array<News?> = arrayOfNulls(size)
    }
}
