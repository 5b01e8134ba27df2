/*
 * Estate holds one property listing as an immutable data class whose fields default to empty
 * values, and it can be passed between Android components as a Parcelable. writeToParcel flattens
 * every field in a fixed order, and the secondary constructor, which CREATOR calls, reads them
 * back in that same order. getPriceString turns the raw price into display text, using the price
 * units that EstateManager lists for the listing's trade.
 */
package com.example.mapber.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.example.mapber.EstateManager
import com.example.mapber.R
import com.example.mapber.utils.Utils

data class Estate (val id: String = "", val typeId: String = "", val tradeId: String = "",
    val countryId: String = "", val cityId: String = "", val districtId: String = "",
    val houseDirectionId: String = "", val priceUnitId: String = "",
    val title: String = "", val address: String = "", val length: String = "",
    val width: String = "", val area: String = "", val price: String = "", val contact: String = "",
    val phone: String = "", val desc: String = "", val content: String = "", val legalInfo: String = "",
    val icon: String = "", val isVerified: Boolean = false, val viewTimes: Int = 0, val userId: String = "",
    val latitude: String = "", val longitude: String = "",
    val photoUrls: List<String> = emptyList(), val videoUrls: List<String> = emptyList(),
    val isFavorite: Boolean = false, val completed: String = "", val totalRatings: Int = 0,
    val ratingPoint: Float = 0f) : Parcelable{

    /**
     * Each read must match writeToParcel in position and type. A string read as null fails at the
     * !! assertion, booleans come back as true for any nonzero byte, and the two URL lists are
     * rebuilt as ArrayLists.
     */
    constructor(p: Parcel) : this(p.readString()!!, p.readString()!!, p.readString()!!, p.readString()!!,
        p.readString()!!, p.readString()!!, p.readString()!!, p.readString()!!, p.readString()!!,
        p.readString()!!, p.readString()!!, p.readString()!!, p.readString()!!, p.readString()!!,
        p.readString()!!, p.readString()!!, p.readString()!!, p.readString()!!, p.readString()!!,
        p.readString()!!, p.readByte() != 0.toByte(), p.readInt(), p.readString()!!,
        p.readString()!!, p.readString()!!, p.createStringArrayList()!!, p.createStringArrayList()!!,
        p.readByte() != 0.toByte(), p.readString()!!, p.readInt(), p.readFloat())

    companion object CREATOR : Parcelable.Creator<Estate> {
        override fun createFromParcel(parcel: Parcel): Estate {
            return Estate(parcel)
        }

        // Returns an array of the requested size filled with nulls, as Parcelable.Creator
        // requires.
        override fun newArray(size: Int): Array<Estate?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Adding, removing or reordering a field here needs the same change at the same position in
     * the Parcel constructor, or every later value is read into the wrong property.
     */
    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeString(id)
        p.writeString(typeId)
        p.writeString(tradeId)
        p.writeString(countryId)
        p.writeString(cityId)
        p.writeString(districtId)
        p.writeString(houseDirectionId)
        p.writeString(priceUnitId)
        p.writeString(title)
        p.writeString(address)
        p.writeString(length)
        p.writeString(width)
        p.writeString(area)
        p.writeString(price)
        p.writeString(contact)
        p.writeString(phone)
        p.writeString(desc)
        p.writeString(content)
        p.writeString(legalInfo)
        p.writeString(icon)
        // Booleans are written as a single byte, 1 or 0, which the constructor turns back into
        // true or false.
        p.writeByte(if (isVerified) 1 else 0)
        p.writeInt(viewTimes)
        p.writeString(userId)
        p.writeString(latitude)
        p.writeString(longitude)
        p.writeStringList(photoUrls)
        p.writeStringList(videoUrls)
        p.writeByte(if (isFavorite) 1 else 0)
        p.writeString(completed)
        p.writeInt(totalRatings)
        p.writeFloat(ratingPoint)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * An empty price gives the localized contact text. Any other price is formatted as currency,
     * and the unit name is appended in parentheses when it is found, for example "<formatted
     * price> (<unit>)".
     */
    fun getPriceString(context: Context): String {
        var priceString: String
        if(price.isEmpty()) priceString = context.getString(R.string.contact)
        else {
            priceString = Utils.toCurrencyString(price)
            // The unit list depends on tradeId, so the same priceUnitId can resolve to a different
            // name, or to none, depending on the trade. An empty name leaves only the formatted
            // price.
            val priceUnitString = Utils.getNameFromId(EstateManager.getPriceUnits(tradeId), priceUnitId)
            if(priceUnitString.isNotEmpty()) priceString = "$priceString ($priceUnitString)"
        }
        return priceString
    }
}
