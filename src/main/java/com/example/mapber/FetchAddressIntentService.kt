package com.example.mapber

import android.app.IntentService
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.ResultReceiver
import android.text.TextUtils
import com.example.mapber.Constants.LOCATION_DATA_EXTRA
import com.example.mapber.Constants.RECEIVER
import com.example.mapber.Constants.RESULT_DATA_KEY
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import java.util.Locale

class FetchAddressIntentService :
    IntentService("FetchAddressIntentService") {

    /**
     * Reassigned on each intent, because the result must go to that intent's receiver.
     */
    private lateinit var receiver: ResultReceiver

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }

        // Get the receiver used to communicate the result.
        receiver = intent.getParcelableExtra(RECEIVER) as ResultReceiver

        // Get the location passed to this service through an extra.
        val location = intent.getParcelableExtra(
            LOCATION_DATA_EXTRA) as LatLng

        // Use a Geocoder to get street address (a location name) from a latitude/longitude pair.
        val geocoder = Geocoder(this, Locale.getDefault())
        val addressFragments: List<Address>
        try {
            // Only one result is requested; either exception answers the receiver with an empty
            // address.
            addressFragments = geocoder.getFromLocation(location.latitude, location.longitude, 1)
        } catch (ioException: IOException) {
            ioException.printStackTrace()
            deliverResultToReceiver("")
            return
        } catch (illegalArgumentException: IllegalArgumentException) {
            illegalArgumentException.printStackTrace()
            deliverResultToReceiver("")
            return
        }

        // Handle case where no address was found.
        if (addressFragments.isNotEmpty() == false) {

            // The receiver gets an empty address, so callers always get a reply.
            deliverResultToReceiver("")

        } else {

            val address = addressFragments[0]
            val addressFragmentList: MutableList<String> = mutableListOf()

            // maxAddressLineIndex is inclusive, so the range 0..max covers every address line.
            for (i in 0..address.maxAddressLineIndex) {
                addressFragmentList.add(address.getAddressLine(i))
            }

            // Address lines are joined with the platform line separator into one string.
            val addressFragment = TextUtils.join(System.getProperty("line.separator").toString(), addressFragmentList)
            deliverResultToReceiver(addressFragment)
        }
    }

    private fun deliverResultToReceiver(address: String) {

        val bundle = Bundle()
        bundle.putString(RESULT_DATA_KEY, address)
        // Result code 0 is always sent; an empty address means none was found.
        receiver.send(0, bundle)
    }

}
