/*
 * Holds one help entry with its nesting level and child count, and makes it Parcelable. The read
 * order in the Parcel constructor matches the write order in writeToParcel. Built directly, an
 * entry gets level 1 and no children.
 */
package com.example.mapber.models

import android.os.Parcel
import android.os.Parcelable

data class Help(
    var id: String,
    var title: String,
    var content: String,
    var level: Int = 1,
    var childrenCount: Int = 0
) : Parcelable {

    constructor(p: Parcel) : this(
        id = "${p.readString()}",
        title = "${p.readString()}",
        content = "${p.readString()}",
        level = p.readInt(),
        childrenCount = p.readInt()
    )

    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeString(id)
        p.writeString(title)
        p.writeString(content)
        p.writeInt(level)
        p.writeInt(childrenCount)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Help> {
        override fun createFromParcel(p: Parcel): Help = Help(p)
        override fun newArray(size: Int): Array<Help?> = arrayOfNulls(size)
    }
}
