/*
 * Shows one estate's details in an inflated layout and wires its call, SMS, directions, map, share
 * and favorite buttons. The layout is inflated in onCreateView, but nothing is filled in until a
 * caller passes an Estate to setEstate, which needs both the view and the activity to exist.
 * updateRating later rewrites only the two rating fields. addFavorite posts the estate id to the
 * server and swaps the favorite button for a progress view while the request runs. On success,
 * setFavButton disables the button and tints it orange; favProgress and favButton are assigned
 * only in setEstate, so both later methods depend on it having run.
 */
package com.example.mapber.controllers

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.example.mapber.Constants
import com.example.mapber.EstateManager
import com.example.mapber.R
import com.example.mapber.models.Estate
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.Utils
import com.example.mapber.utils.VolleyNetwork

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DetailOverviewFragment : Fragment() {
    /**
     * Set only by setEstate; addFavorite reads its id, so reading it before setEstate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var estate: Estate
    private lateinit var favProgress: View
    private lateinit var favButton: Button

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_estate_detail_overview, container, false)
    }

    /**
     * Must run after onCreateView and while the fragment is attached, otherwise view!! or
     * activity!! throws. Calling it again rebinds every field and replaces the click listeners.
     */
    fun setEstate(estate: Estate) {
        this.estate = estate
        activity!!.title = estate.title

        val view = view!!
        val estateTitleTextView = view.findViewById<TextView>(R.id.estate_title_text_view)
        val completedTextView = view.findViewById<TextView>(R.id.completed_text_view)
        val totalRatingsTextView = view.findViewById<TextView>(R.id.total_ratings_text_view)
        val ratingPointTextView = view.findViewById<TextView>(R.id.rating_point_text_view)
        val typeTextView = view.findViewById<TextView>(R.id.estate_type_text_view)
        val tradeTextView = view.findViewById<TextView>(R.id.estate_trade_text_view)
        val countryTextView = view.findViewById<TextView>(R.id.country_text_view)
        val cityTextView = view.findViewById<TextView>(R.id.city_text_view)
        val districtTextView = view.findViewById<TextView>(R.id.district_text_view)
        val addressTextView = view.findViewById<TextView>(R.id.estate_address_text_view)
        val lengthTextView = view.findViewById<TextView>(R.id.estate_length_text_view)
        val widthTextView = view.findViewById<TextView>(R.id.estate_width_text_view)
        val areaTextView = view.findViewById<TextView>(R.id.estate_area_text_view)
        val directionTextView = view.findViewById<TextView>(R.id.direction_text_view)
        val descTextView = view.findViewById<TextView>(R.id.estate_desc_text_view)
        val contentTextView = view.findViewById<TextView>(R.id.estate_content_text_view)
        val legalTextView = view.findViewById<TextView>(R.id.legal_info_text_view)
        val priceTextView = view.findViewById<TextView>(R.id.estate_price_text_view)
        val contactTextView = view.findViewById<TextView>(R.id.estate_contact_text_view)
        val phoneTextView = view.findViewById<TextView>(R.id.estate_phone_text_view)
        val verifyImageView = view.findViewById<ImageView>(R.id.estate_verify_image_view)
        val viewTimesTextView = view.findViewById<TextView>(R.id.estate_view_times_text_view)

        val callButton = view.findViewById<Button>(R.id.call_button)
        val smsButton = view.findViewById<Button>(R.id.sms_button)
        val directButton = view.findViewById<Button>(R.id.direct_button)
        val mapButton = view.findViewById<Button>(R.id.map_button)
        val shareButton = view.findViewById<Button>(R.id.share_button)

        favProgress = view.findViewById(R.id.add_fav_progress_bar)
        favButton = view.findViewById(R.id.favorite_button)

        // An empty completed string hides the view entirely instead of showing a blank label.
        if (estate.completed.isNotEmpty()) {
            completedTextView.text = estate.completed
        } else {
            completedTextView.visibility = View.GONE
        }
        estateTitleTextView.text = estate.title
        totalRatingsTextView.text = estate.totalRatings.toString()
        // Uses the default locale, so a ratingPoint of 4.5 shows as "4.50", or as "4,50" in
        // locales that use a decimal comma.
        ratingPointTextView.text = String.format(Locale.getDefault(), "%.2f", estate.ratingPoint)
        // Names are looked up by id in EstateManager lists. The city list is chosen by country,
        // and the district list by both country and city, so all three ids must agree.
        typeTextView.text = Utils.getNameFromId(EstateManager.types, estate.typeId)
        tradeTextView.text = Utils.getNameFromId(EstateManager.trades, estate.tradeId)
        countryTextView.text = Utils.getNameFromId(EstateManager.getSpinnerCountries(), estate.countryId)
        cityTextView.text = Utils.getNameFromId(EstateManager.getSpinnerCities(estate.countryId), estate.cityId)
        districtTextView.text = Utils.getNameFromId(EstateManager.getSpinnerDistrict(estate.countryId, estate.cityId), estate.districtId)
        addressTextView.text = estate.address
        lengthTextView.text = estate.length
        widthTextView.text = estate.width
        areaTextView.text = estate.area
        directionTextView.text = Utils.getNameFromId(EstateManager.houseDirections, estate.houseDirectionId)

        descTextView.text = estate.desc
        // content is HTML and is rendered as styled text in compact mode rather than shown as raw
        // tags.
        contentTextView.text = Html.fromHtml(estate.content, Html.FROM_HTML_MODE_COMPACT)
        legalTextView.text = estate.legalInfo
        priceTextView.text = estate.getPriceString(context!!)
        contactTextView.text = estate.contact
        phoneTextView.text = estate.phone
        verifyImageView.setImageResource(if (estate.isVerified) R.drawable.verified else R.drawable.unverified)
        viewTimesTextView.text = estate.viewTimes.toString()

        // The favorite button is shown only to a signed-in user viewing someone else's estate. An
        // estate already marked favorite gets the disabled orange state straight away. Otherwise a
        // tap asks for confirmation and calls addFavorite only on OK.
        if (EstateManager.user != null) {
            if (estate.userId == EstateManager.user!!.id) {
                favButton.visibility = View.GONE
            } else if (estate.isFavorite){
                setFavButton()
            } else {
                favButton.setOnClickListener {
                    MsgUtils.confirm(fragmentManager!!, getString(R.string.add_favorite_confirm),
                        getString(R.string.ok), getString(R.string.cancel), object : MsgUtils.DialogCallback {
                            override fun onHided(isOk: Boolean) {
                                if (isOk) {
                                    addFavorite()
                                }
                            }
                        })
                }
            }
        } else {
            favButton.visibility = View.GONE
        }

        // Without a phone number neither call nor SMS is possible, so both buttons are hidden
        // together.
        if (estate.phone.isEmpty()) {
            callButton.visibility = View.GONE
            smsButton.visibility = View.GONE
        } else {
            callButton.setOnClickListener {
                Utils.call(activity!!, estate.phone)
            }
            smsButton.setOnClickListener {
                Utils.sms(activity!!, estate.phone)
            }
        }

        // Both coordinates are needed, so if either one is empty both the directions and map
        // buttons are hidden.
        if (estate.latitude.isEmpty() || estate.longitude.isEmpty()) {
            directButton.visibility = View.GONE
            mapButton.visibility = View.GONE
        } else {
            directButton.setOnClickListener {
                Utils.direct(activity!!, estate.latitude, estate.longitude)
            }

            mapButton.setOnClickListener {
                val intent = Intent(activity, MapsActivity::class.java)
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing MapsActivity in the task has the
                // activities above it cleared and receives this intent carrying the estate.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra(Constants.EXTRAS_ESTATE, estate)
                startActivity(intent)
            }
        }

        shareButton.setOnClickListener {
            // Positional arguments fill host, latitude and longitude in order; for example, lat
            // "10.7" and lng "106.6" give "...RealEstatesShare.aspx?lat=10.7&lng=106.6".
            val shareLink = String.format("http://%1\$s/RealEstatesShare.aspx?lat=%2\$s&lng=%3\$s", Constants.LOCAL_HOST, estate.latitude, estate.longitude)
            // The share text resource takes the title and the link twice. It is parsed as HTML and
            // then turned into a plain string, so markup is dropped from the shared text.
            Utils.share(activity!!, getString(R.string.estate_share_subject),
                Html.fromHtml(getString(R.string.estate_share_text, estate.title, shareLink, shareLink), Html.FROM_HTML_MODE_COMPACT).toString())
        }
    }

    /**
     * Uses the same two-decimal locale format as setEstate and also needs the view to exist. It
     * changes only the displayed text, not the stored estate.
     */
    fun updateRating(total: Int, point: Float) {
        val view = view!!
        val totalRatingsTextView = view.findViewById<TextView>(R.id.total_ratings_text_view)
        val ratingPointTextView = view.findViewById<TextView>(R.id.rating_point_text_view)

        totalRatingsTextView.text = total.toString()
        ratingPointTextView.text = String.format(Locale.getDefault(), "%.2f", point)
    }

    /**
     * Hiding the button while the progress view is visible prevents repeated taps during the
     * request. A JSONException from put is only printed, and the request is still sent.
     */
    internal fun addFavorite() {
        favProgress.visibility = View.VISIBLE
        favButton.visibility = View.GONE

        val url = Constants.SERVER_URL + "InsertReRealEstesFavourite"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("RE_REAL_ESTATES_ID", estate.id)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Both callbacks restore the button and hide the progress view. On success setFavButton
        // then disables the button, and the returned array is not read. On error the button stays
        // enabled so the user can retry. The toast is shown only if the fragment still has an
        // activity.
        VolleyNetwork.newPostJsonRequest(activity!!, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                favButton.visibility = View.VISIBLE
                favProgress.visibility = View.GONE
                setFavButton()
            }

            override fun onError(error: String) {
                favButton.visibility = View.VISIBLE
                favProgress.visibility = View.GONE
                activity?.let { MsgUtils.showToast(it, error, false) }
            }
        })
    }

    /**
     * Disables the button so it cannot be favorited twice. It tints the text orange and applies
     * SRC_IN to each compound drawable, so every icon takes the orange color while keeping its
     * alpha shape. Drawables are null for sides without an icon, and those are skipped.
     */
    private fun setFavButton() {
        favButton.isEnabled = false
        favButton.setTextColor(favButton.context.getColor(R.color.colorOrange))
        for (drawable in favButton.compoundDrawables) {
            drawable?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(favButton.context, R.color.colorOrange), PorterDuff.Mode.SRC_IN)
        }
    }
}
