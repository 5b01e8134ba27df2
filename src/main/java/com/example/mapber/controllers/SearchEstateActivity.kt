/*
 * Collects real-estate search filters from spinners and text fields, packs them into a JSON object
 * stored on EstateManager, and then opens EstateActivity. onCreate binds the views and fills the
 * spinners through setSpinner, which puts an "all" entry with an empty id first. It then wires
 * cascading listeners, so that choosing a country reloads the cities and choosing a city reloads
 * the districts, and it asks the server for the price unit label. search() reads every selection
 * and sends only non-empty ids. It encodes the price mode, stores the query, calls refreshSearch,
 * starts EstateActivity and finishes itself.
 */
package com.example.mapber.controllers

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.example.mapber.Constants
import com.example.mapber.EstateManager
import com.example.mapber.R
import com.example.mapber.models.SpinnerItem
import com.example.mapber.utils.VolleyNetwork
import com.example.mapber.views.CurrencyEditText

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Indexes of the price spinner entries: setPriceSpinner inserts its labels at these positions, and
 * both the price listener and search() compare selectedItemPosition against them, so all three
 * must stay in step.
 */
private const val PRICE_ALL_POSITION = 0
private const val PRICE_CONTACT_POSITION = 1
private const val PRICE_CHOOSE_POSITION = 2

class SearchEstateActivity : BaseActivity() {
    private lateinit var typeSpinner: Spinner
    private lateinit var tradeSpinner: Spinner
    private lateinit var countrySpinner: Spinner
    private lateinit var citySpinner: Spinner
    private lateinit var districtSpinner: Spinner
    private lateinit var houseDirectionSpinner: Spinner

    private lateinit var titleEditText: EditText
    private lateinit var addressEditText: EditText
    private lateinit var areaFromEditText: EditText
    private lateinit var areaToEditText: EditText
    private lateinit var descEditText: EditText
    private lateinit var contentEditText: EditText

    private lateinit var priceTextView: TextView
    private lateinit var priceSpinner: Spinner
    private lateinit var priceFromLayout: View
    private lateinit var priceFromEditText: CurrencyEditText
    private lateinit var priceToLayout: View
    private lateinit var priceToEditText: CurrencyEditText

    private lateinit var radiusEditText: EditText

    override fun getLayoutResId(): Int {
        return R.layout.activity_search_estate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // init views
        typeSpinner = findViewById(R.id.estate_type_spinner)
        tradeSpinner = findViewById(R.id.trade_spinner)
        countrySpinner = findViewById(R.id.country_spinner)
        citySpinner = findViewById(R.id.city_spinner)
        districtSpinner = findViewById(R.id.district_spinner)
        houseDirectionSpinner = findViewById(R.id.house_direction_spinner)

        titleEditText = findViewById(R.id.estate_title_edit_text)
        addressEditText = findViewById(R.id.address_edit_text)
        areaFromEditText = findViewById(R.id.area_from_edit_text)
        areaToEditText = findViewById(R.id.area_to_edit_text)
        descEditText = findViewById(R.id.desc_edit_text)
        contentEditText = findViewById(R.id.content_edit_text)

        priceTextView = findViewById(R.id.price_text_view)
        priceSpinner = findViewById(R.id.price_spinner)
        priceFromLayout = findViewById(R.id.price_from_layout)
        priceFromEditText = findViewById(R.id.price_from_edit_text)
        priceToLayout = findViewById(R.id.price_to_layout)
        priceToEditText = findViewById(R.id.price_to_edit_text)

        radiusEditText = findViewById(R.id.search_radius_edit_text)

        // init spinners
        setSpinner(typeSpinner, EstateManager.types)
        setSpinner(tradeSpinner, EstateManager.trades)
        // City and district spinners get no adapter here; only the listeners below fill them, once
        // a country or city is selected.
        setSpinner(countrySpinner, EstateManager.getSpinnerCountries())
        setSpinner(houseDirectionSpinner, EstateManager.houseDirections)
        setPriceSpinner()

        // add event handler
        countrySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is the "all" entry that setSpinner prepends, so it leaves the city
                // list with only "all"; any other position loads the cities for the chosen item's
                // id, for example the item at index 3 passes its own id.
                if (position > 0) {
                    val countrySpinnerItem = countrySpinner.getItemAtPosition(position) as SpinnerItem
                    val countryId = countrySpinnerItem.id
                    setSpinner(citySpinner, EstateManager.getSpinnerCities(countryId))
                } else {
                    // An empty list still becomes a one-entry spinner, because setSpinner adds
                    // "all" to it.
                    setSpinner(citySpinner, ArrayList())
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        citySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (position > 0) {
                    // A district lookup needs both ids, so this reads the country spinner's
                    // current selection at the moment a city is picked.
                    val countrySpinnerItem = countrySpinner.selectedItem as SpinnerItem
                    val countryId = countrySpinnerItem.id
                    val citySpinnerItem = citySpinner.getItemAtPosition(position) as SpinnerItem
                    val cityId = citySpinnerItem.id
                    setSpinner(districtSpinner, EstateManager.getSpinnerDistrict(countryId, cityId))
                } else {
                    setSpinner(districtSpinner, ArrayList())
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        priceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Only the "choose price" mode shows the range fields, and they are cleared each
                // time it is picked, so old amounts do not carry over; in the other modes the
                // fields are hidden and search() does not read them.
                if (position == PRICE_CHOOSE_POSITION) {
                    priceFromLayout.visibility = View.VISIBLE
                    priceToLayout.visibility = View.VISIBLE
                    priceFromEditText.setText("")
                    priceToEditText.setText("")
                } else {
                    priceFromLayout.visibility = View.GONE
                    priceToLayout.visibility = View.GONE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        val searchButton = findViewById<Button>(R.id.search_button)
        searchButton.setOnClickListener { search() }

        // Called only after priceTextView is bound, because the response callback writes to it.
        getPriceUnit()
    }

    /**
     * Posts an empty JSON body to GetCatUnit and appends the "Title" of the first array element in
     * parentheses to the price label. An empty array or a missing key throws a JSONException,
     * which is printed while the label stays unchanged, and network errors are ignored.
     */
    private fun getPriceUnit() {
        val url = Constants.SERVER_URL + "GetCatUnit"
        val params = JSONObject()
        VolleyNetwork.newPostJsonRequest(
            this, url, params,
            object : VolleyNetwork.VolleyJsonCallback {
                override fun onResult(result: JSONArray) {
                    try {
                        val jsonObject = result.getJSONObject(0)
                        val title = jsonObject.getString("Title")
                        priceTextView.text = getString(R.string.price) + " (" + title + ")"
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(error: String) {}
            }
        )
    }

    private fun search() {
        val jsonRequest = JSONObject()

        try {
            // Each cast assumes the spinner holds SpinnerItem entries from setSpinner, which is
            // true for all six once their adapters are set.
            val estateType = typeSpinner.selectedItem as SpinnerItem
            val trade = tradeSpinner.selectedItem as SpinnerItem
            val country = countrySpinner.selectedItem as SpinnerItem
            val city = citySpinner.selectedItem as SpinnerItem
            val district = districtSpinner.selectedItem as SpinnerItem
            val houseDirection = houseDirectionSpinner.selectedItem as SpinnerItem

            // An empty id marks the "all" entry, so that filter is left out of the request
            // entirely rather than sent blank.
            if (estateType.id.isNotEmpty()) {
                jsonRequest.put("CAT_REAL_ESTATES_TYPE_ID", estateType.id)
            }
            if (trade.id.isNotEmpty()) {
                jsonRequest.put("CAT_REAL_ESTATES_EXCHANGE_ID", trade.id)
            }
            if (country.id.isNotEmpty()) {
                jsonRequest.put("CAT_COUNTRY_ID", country.id)
            }
            if (city.id.isNotEmpty()) {
                jsonRequest.put("CAT_CITY_ID", city.id)
            }
            if (district.id.isNotEmpty()) {
                jsonRequest.put("CAT_DISTRICT_ID", district.id)
            }
            if (houseDirection.id.isNotEmpty()) {
                jsonRequest.put("CAT_DIRECTION_ID", houseDirection.id)
            }

            // The "all" mode adds no PRICE key, "contact" sends PRICE as an empty string, and
            // "choose" sends PRICE "1" together with both bounds taken from getOriginalText of the
            // currency fields.
            when (priceSpinner.selectedItemPosition) {
                PRICE_CONTACT_POSITION -> {
                    jsonRequest.put("PRICE", "")
                }
                PRICE_CHOOSE_POSITION -> {
                    jsonRequest.put("PRICE", "1")
                    jsonRequest.put("PRICEFROM", priceFromEditText.getOriginalText())
                    jsonRequest.put("PRICETO", priceToEditText.getOriginalText())
                }
            }

            // Text filters are always sent, even when empty, unlike the spinner ids above.
            jsonRequest.put("TITLE", titleEditText.text.toString())
            jsonRequest.put("ADDRESS", addressEditText.text.toString())
            jsonRequest.put("AREAFROM", areaFromEditText.text.toString())
            jsonRequest.put("AREATO", areaToEditText.text.toString())
            jsonRequest.put("DESCRIPTION", descEditText.text.toString())
            jsonRequest.put("CONTENT", contentEditText.text.toString())
            // Coordinates come from EstateManager's shared state, not from this screen; RADIUS is
            // sent as typed.
            jsonRequest.put("LATITUDE", EstateManager.latitude)
            jsonRequest.put("LONGITUDE", EstateManager.longitude)
            jsonRequest.put("RADIUS", radiusEditText.text.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The query string is stored before refreshSearch is called and before EstateActivity is
        // started; finish() then takes this screen off the back stack.
        EstateManager.searchQuery = jsonRequest.toString()
        EstateManager.refreshSearch()

        val intent = Intent(this@SearchEstateActivity, EstateActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Copies items into a new list before prepending the "all" entry with id "", so the caller's
     * list is left as it was; that empty id is what the listeners and search() treat as "no
     * filter". Position 0 is always this entry.
     */
    private fun setSpinner(spinner: Spinner, items: List<SpinnerItem>) {
        val values: MutableList<SpinnerItem> = ArrayList(items)
        values.add(0, SpinnerItem("", getString(R.string.spinner_all)))

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            values
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
    }

    private fun setPriceSpinner() {
        val values: MutableList<String> = ArrayList()
        // Each add inserts at the current end of the list, so the calls must stay in 0, 1, 2 order
        // for the labels to land on their constants.
        values.add(PRICE_ALL_POSITION, getString(R.string.spinner_all))
        values.add(PRICE_CONTACT_POSITION, getString(R.string.contact))
        values.add(PRICE_CHOOSE_POSITION, getString(R.string.choose_price))

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            values
        )
        // The price spinner holds plain strings, so search() reads only its position, never its
        // item.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        priceSpinner.adapter = adapter
    }
}
