/*
 * Backs the overview step of an estate save form: spinners for type, trade, country, city,
 * district, direction and price unit, plus text fields and a completed check box. Selections
 * cascade through listeners. A trade rebuilds the price units, a country rebuilds the cities, and
 * a city rebuilds the districts. Each rebuild reselects a row from the stored name or id fields.
 * setEstate fills the form from an Estate after onCreateView has bound the views, toJsonRequest
 * reads the current state into a request object, and an address passed in the arguments seeds
 * country, city and district by name.
 */
package com.example.mapber.controllers

import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

import androidx.fragment.app.Fragment

import com.example.mapber.Constants
import com.example.mapber.EstateManager
import com.example.mapber.R
import com.example.mapber.models.Estate
import com.example.mapber.models.SpinnerItem
import com.example.mapber.utils.Utils
import com.example.mapber.views.CurrencyEditText

import org.json.JSONException
import org.json.JSONObject

/**
 * Every lateinit view below is bound in onCreateView, so setEstate, toJsonRequest and isFormValid
 * must not run before it.
 */
class SaveOverviewFragment : Fragment() {
    private lateinit var citySpinner: Spinner
    private lateinit var typeSpinner: Spinner
    private lateinit var tradeSpinner: Spinner
    private lateinit var districtSpinner: Spinner
    private lateinit var countrySpinner: Spinner
    private lateinit var directionSpinner: Spinner
    private lateinit var lengthEditText: EditText
    private lateinit var widthEditText: EditText
    private lateinit var areaEditText : EditText
    private lateinit var addressEditText : EditText
    private lateinit var contentEditText : EditText
    private lateinit var titleEditText: EditText
    private lateinit var descEditText: EditText
    private lateinit var legalInfoEditText: EditText
    private lateinit var priceEditText: CurrencyEditText
    private lateinit var priceUnitSpinner: Spinner
    private lateinit var contactEditText: EditText
    private lateinit var phoneEditText: EditText
    private lateinit var completedCheckBox: CheckBox
    /**
     * Names parsed from the address argument in setLatLngName, matched against city and district
     * names when those spinners are rebuilt.
     */
    private var cityName: String = ""
    private var districtName: String = ""

    /**
     * Ids and price taken from setEstate, reapplied by the listeners each time the dependent
     * spinners get a new list.
     */
    private var cityId: String = ""
    private var districtId: String = ""
    private var priceUnitId: String = ""
    private var priceString: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view : View = inflater.inflate(R.layout.fragment_save_estate_overview, container, false)
        typeSpinner = view.findViewById(R.id.estate_type_spinner)
        tradeSpinner = view.findViewById(R.id.trade_spinner)
        countrySpinner = view.findViewById(R.id.country_spinner)
        citySpinner = view.findViewById(R.id.city_spinner)
        districtSpinner = view.findViewById(R.id.district_spinner)
        directionSpinner = view.findViewById(R.id.house_direction_spinner)
        completedCheckBox = view.findViewById(R.id.completed_check_box)

        titleEditText = view.findViewById(R.id.title_edit_text)
        addressEditText = view.findViewById(R.id.address_edit_text)
        lengthEditText = view.findViewById(R.id.length_edit_text)
        widthEditText = view.findViewById(R.id.width_edit_text)
        areaEditText = view.findViewById(R.id.area_edit_text)
        descEditText = view.findViewById(R.id.desc_edit_text)
        contentEditText = view.findViewById(R.id.content_edit_text)
        legalInfoEditText = view.findViewById(R.id.legal_info_edit_text)
        priceEditText = view.findViewById(R.id.price_edit_text)
        priceUnitSpinner = view.findViewById(R.id.price_unit_spinner)
        contactEditText = view.findViewById(R.id.contact_info_edit_text)
        phoneEditText = view.findViewById(R.id.contact_phone_edit_text)
        // City, district and price unit spinners are not filled here; they get their lists only
        // from the listeners of the spinner above them.
        setSpinner(typeSpinner, EstateManager.types)
        setSpinner(tradeSpinner, EstateManager.trades)
        setSpinner(countrySpinner, EstateManager.getSpinnerCountries())
        setSpinner(directionSpinner, EstateManager.houseDirections)

        tradeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val tradeId : String = (tradeSpinner.getItemAtPosition(position) as SpinnerItem).id
                // toMutableList gives a new list, so inserting the placeholder does not alter the
                // list held by EstateManager.
                val priceUnits: MutableList<SpinnerItem> = EstateManager.getPriceUnits(tradeId).toMutableList()
                // The first entry stands for "contact for price"
                priceUnits.add(0, SpinnerItem("", getString(R.string.contact)))
                // Row 0 is now the placeholder with an empty id; the price unit listener disables
                // the price for it, and toJsonRequest sends no unit for it.
                setSpinner(priceUnitSpinner, priceUnits)
                // A stored unit is restored only when a price exists; if that unit is not offered
                // for this trade, the index is -1 and the price field stays untouched.
                if(priceString.isNotEmpty()){
                    val priceUnitIndex = Utils.getIndexFromId(priceUnitSpinner, priceUnitId)
                    if(priceUnitIndex > -1) {
                        priceUnitSpinner.setSelection(priceUnitIndex)
                        priceEditText.setText(priceString)
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        countrySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val selectedCountryId = (countrySpinner.getItemAtPosition(position) as SpinnerItem).id
                val cities = EstateManager.getCities(selectedCountryId)
                setSpinner(citySpinner, EstateManager.getSpinnerCities(selectedCountryId))
                // The loop uses the cities index as a spinner position, which is only valid when
                // both lists have the same length; otherwise the first row stays selected.
                if(cities.count() == citySpinner.count){
                    for (index in 0 until cities.count()){
                        // Within each row the name test runs before the id test, and the first row
                        // passing either wins, e.g. cityName "b", cityId "1", rows A(id 1), B(id
                        // 2) selects A at index 0.
                        if(cityName.isNotEmpty() && (cities[index].name.trim().equals(cityName, true) ||
                                cities[index].shortName.trim().equals(cityName, true))){
                            citySpinner.setSelection(index)
                            break
                        }
                        if(cityId.isNotEmpty() && (cities[index].id == cityId)){
                            citySpinner.setSelection(index)
                            break
                        }
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        citySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Reads the country from the spinner's current selection rather than a stored
                // field, so this assumes a country row is selected.
                val selectedCountryId = (countrySpinner.selectedItem as SpinnerItem).id
                val selectedCityId = (citySpinner.getItemAtPosition(position) as SpinnerItem).id
                val districts = EstateManager.getDistricts(selectedCountryId, selectedCityId)
                setSpinner(districtSpinner, EstateManager.getSpinnerDistrict(selectedCountryId, selectedCityId))
                if(districts.count() == districtSpinner.count){
                    for (index in 0 until districts.count()){
                        // Unlike the city test this is a case-insensitive substring test, so the
                        // first row whose name or short name contains districtName is chosen.
                        if(districtName.isNotEmpty() && (districts[index].name.trim().contains(districtName, true) ||
                                districts[index].shortName.trim().contains(districtName, true))) {
                            districtSpinner.setSelection(index)
                            break
                        }
                        if(districtId.isNotEmpty() && districts[index].id == districtId) {
                            districtSpinner.setSelection(index)
                            break
                        }
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        priceUnitSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Position 0 is the contact placeholder added by the trade listener, so choosing
                // it clears and locks the price.
                if(position == 0) {
                    priceEditText.setText("")
                    priceEditText.isEnabled = false
                }else
                    priceEditText.isEnabled = true
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}

        }

        // Runs after the country spinner is filled, since setLatLngName compares its row count
        // with the country list.
        val extrasLatLngName = arguments?.getString(Constants.EXTRAS_LAT_LNG_NAME)
        if(extrasLatLngName != null) {
            addressEditText.setText(extrasLatLngName)
            setLatLngName(extrasLatLngName)
        }
        return view
    }

    /**
     * Spinner positions come from Utils.getIndexFromId; a -1 result leaves that spinner's
     * selection as it was.
     */
    fun setEstate(estate: Estate) {
        var index = Utils.getIndexFromId(typeSpinner, estate.typeId)
        if(index > -1)
            typeSpinner.setSelection(index)

        // A fresh adapter makes the trade and country spinners report their selection again, even
        // when it stays at the same row, so their listeners apply the ids stored below.
        setSpinner(tradeSpinner, EstateManager.trades)
        index = Utils.getIndexFromId(tradeSpinner, estate.tradeId)
        if(index > -1)
            tradeSpinner.setSelection(index)

        setSpinner(countrySpinner, EstateManager.getSpinnerCountries())
        index = Utils.getIndexFromId(countrySpinner, estate.countryId)
        if(index > -1)
            countrySpinner.setSelection(index)

        index = Utils.getIndexFromId(directionSpinner, estate.houseDirectionId)
        if(index > -1)
            directionSpinner.setSelection(index)

        // The unit id is kept only with a non-empty price; the price is stored in currency format
        // for the trade listener to put back into the field.
        priceString = estate.price
        if(priceString.isNotEmpty()) {
            priceUnitId = estate.priceUnitId
            priceString = Utils.toCurrencyString(estate.price)
        }
        // The country and city listeners read these when they rebuild the city and district lists,
        // so they are kept here rather than selected directly.
        cityId = estate.cityId
        districtId = estate.districtId

        // The check box is shown only when an estate is loaded; any non-empty completed value
        // counts as checked.
        completedCheckBox.visibility = View.VISIBLE
        completedCheckBox.isChecked = estate.completed.isNotEmpty()
        titleEditText.setText(estate.title)
        addressEditText.setText(estate.address)
        lengthEditText.setText(estate.length)
        widthEditText.setText(estate.width)
        areaEditText.setText(estate.area)
        descEditText.setText(estate.desc)
        // Content arrives as HTML and is shown as styled text; toJsonRequest sends it back through
        // text.toString, which drops the markup.
        contentEditText.setText(Html.fromHtml(estate.content, Html.FROM_HTML_MODE_COMPACT))
        legalInfoEditText.setText(estate.legalInfo)
        contactEditText.setText(estate.contact)
        phoneEditText.setText(estate.phone)
    }

    @Throws(JSONException::class)
    fun toJsonRequest(jsonRequest: JSONObject) {
        // Each spinner must have a selected SpinnerItem, or the cast fails; a spinner with an
        // empty list has no selection.
        val typeId = (typeSpinner.selectedItem as SpinnerItem).id
        val tradeId = (tradeSpinner.selectedItem as SpinnerItem).id
        val countryId = (countrySpinner.selectedItem as SpinnerItem).id
        val cityId = (citySpinner.selectedItem as SpinnerItem).id
        val districtId = (districtSpinner.selectedItem as SpinnerItem).id
        val directionId = (directionSpinner.selectedItem as SpinnerItem).id
        val priceUnitId = (priceUnitSpinner.selectedItem as SpinnerItem).id

        // An empty id means the placeholder row, so PRICE goes out empty and CAT_UNIT_DETAIL_ID is
        // left out of the request.
        if(priceUnitId.isEmpty())
            jsonRequest.put("PRICE", "")
        else {
            jsonRequest.put("CAT_UNIT_DETAIL_ID", priceUnitId)
            jsonRequest.put("PRICE", priceEditText.getOriginalText())
        }

        jsonRequest.put("CAT_REAL_ESTATES_TYPE_ID", typeId)
        jsonRequest.put("CAT_REAL_ESTATES_EXCHANGE_ID", tradeId)
        jsonRequest.put("CAT_COUNTRY_ID", countryId)
        jsonRequest.put("CAT_CITY_ID",  cityId)
        jsonRequest.put("CAT_DISTRICT_ID",  districtId)
        jsonRequest.put("CAT_DIRECTION_ID", directionId)

        jsonRequest.put("TITLE", titleEditText.text.toString())
        jsonRequest.put("ADDRESS", addressEditText.text.toString())
        jsonRequest.put("AREA", areaEditText.text.toString())
        jsonRequest.put("LENGTH", lengthEditText.text.toString())
        jsonRequest.put("WIDTH", widthEditText.text.toString())
        jsonRequest.put("DESCRIPTION", descEditText.text.toString())
        jsonRequest.put("CONTENT", contentEditText.text.toString())
        jsonRequest.put("LEGAL_INFORMATION", legalInfoEditText.text.toString())
        jsonRequest.put("CONTACT", contactEditText.text.toString())
        jsonRequest.put("TEL", phoneEditText.text.toString())
        // 2 = completed, 1 = not completed
        jsonRequest.put("COMPLETED", if (completedCheckBox.isChecked) 2 else 1)
    }

    /**
     * Only the title is required; on failure the error is shown on that field and the remaining
     * fields are not checked.
     */
    fun isFormValid() : Boolean {
        if (TextUtils.isEmpty(titleEditText.text.toString()) ) {
            titleEditText.error = getString(R.string.field_required)
            return false
        }
        return true
    }

    /**
     * activity!! throws if the fragment is not attached. Each call installs a new adapter, so the
     * spinner's listener can fire again for its first row.
     */
    private fun setSpinner (spinner: Spinner, values: List<SpinnerItem>) {
        val adapter: ArrayAdapter<SpinnerItem> = ArrayAdapter(activity!!, android.R.layout.simple_spinner_dropdown_item, values)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
    }

    // The address ends with "..., district, city, country"
    private fun setLatLngName (addressName: String) {
        // Example: "12 Main St, Ward 3, Springfield, Freedonia" gives district "Ward 3", city
        // "Springfield" and country "Freedonia"; fewer than three parts leaves all names empty.
        val addresses = addressName.split(",")
        val countries = EstateManager.countries
        // Requiring equal counts lets an index in countries serve as a spinner position.
        if(addresses.count() >= 3 && countrySpinner.count == countries.count()){
            districtName = addresses[addresses.count() - 3].trim()
            cityName = addresses[addresses.count() - 2].trim()
            val countryName = addresses[addresses.count() - 1].trim()
            for (index in countries.indices){
                // Selecting the country lets its listener match cityName, and the city listener
                // then matches districtName; if no country matches, the names stay stored but
                // nothing is selected here.
                if(countries[index].name.trim().equals(countryName, true) || countries[index].shortName.trim().equals(countryName, true)){
                    countrySpinner.setSelection(index)
                    break
                }
            }
        }
    }
}
