/*
 * Runs the start-up sequence. It checks the app version the server publishes, asks for a language
 * when none is known, loads the lookup catalogues and the region tree into EstateManager, and then
 * opens MapsActivity. Control passes from getAppCode to updateApp, then checkLanguage, then
 * setLanguage or getAllData. getAllData sends five requests at once plus a chained country, city
 * and district load. Each counted branch calls checkIfDone, which raises numSuccess and moves on
 * only when the count reaches six. The connection, language and update layouts share this one
 * screen and are swapped by visibility.
 */
package com.example.mapber.controllers

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.preference.PreferenceManager
import com.example.mapber.Constants
import com.example.mapber.EstateManager
import com.example.mapber.R
import com.example.mapber.models.Region
import com.example.mapber.models.SpinnerItem
import com.example.mapber.models.User
import com.example.mapber.utils.LocaleHelper
import com.example.mapber.utils.Utils
import com.example.mapber.utils.VolleyNetwork
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Compared by exact string equality with the server's "Code"; any other value counts as a version
 * to update to.
 */
private const val APP_VERSION = "1.0"

class MainActivity : BaseActivity() {

    private lateinit var updateLayout: View
    private lateinit var cantConnectLayout: View
    private lateinit var languageLayout: View
    /**
     * Counts finished catalogue loads for the current getAllData run. It is reset there and read
     * only in checkIfDone.
     */
    private var numSuccess: Int = 0

    override fun getLayoutResId(): Int {
        return R.layout.activity_main
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()

        cantConnectLayout = findViewById(R.id.cant_connect_layout)
        languageLayout = findViewById(R.id.language_layout)
        updateLayout = findViewById(R.id.update_layout)

        getAppCode()
    }

    /**
     * Asks the server for the Android version record. Start-up goes on to checkLanguage in every
     * case except a shown update prompt: a network error, a malformed or empty reply
     * (getJSONObject(0) throws), or updateApp returning false.
     */
    private fun getAppCode() {
        showProgress(true)

        val url = Constants.SERVER_URL + "GetApplicationVersionAvailable"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("CODE", "Android")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                showProgress(false)

                try {
                    if (!updateApp(result.getJSONObject(0))) {
                        checkLanguage()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    checkLanguage()
                }
            }

            override fun onError(error: String) {
                showProgress(false)

                checkLanguage()
            }
        })
    }

    /**
     * Returns true only when it has taken over the screen with the update prompt; the update and
     * skip buttons then decide what happens next. It returns false, so start-up continues, when
     * ForceDate is empty, when the current time is before the end of ForceDate's day, when the
     * date does not parse, or when the server code equals APP_VERSION.
     */
    private fun updateApp(jsonObject: JSONObject): Boolean {
        var strForceDate = jsonObject.getString("ForceDate")
        if (strForceDate.isEmpty()) {
            return false
        }

        // The bare date is stretched to its last second, so the prompt appears only once that
        // whole day has passed.
        strForceDate += " 23:59:59"

        val sdf = SimpleDateFormat("dd/MM/yyyy hh:mm:ss", Locale.getDefault())

        try {
            val forceDate = sdf.parse(strForceDate)

            if (Date().before(forceDate)) {
                return false
            }
        } catch (e: ParseException) {
            e.printStackTrace()
            return false
        }

        val code = jsonObject.getString("Code")
        if (APP_VERSION == code) {
            return false
        }

        // The update layout replaces the connection layout while the prompt is up.
        cantConnectLayout.visibility = View.GONE
        updateLayout.visibility = View.VISIBLE

        // Parsed before the buttons are wired so the skip handler can branch on it without reading
        // the JSON again.
        val requireUpdate = Integer.parseInt(jsonObject.getString("RequireUpdate"))

        val updateButton = findViewById<Button>(R.id.update_button)
        updateButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Tries the store app first; when openURL reports failure, the web store page is
                // opened instead.
                if (!Utils.openURL(this@MainActivity, "market://details?id=com.example.mapber")) {
                    Utils.openURL(this@MainActivity, "http://play.google.com/store/apps/details?id=com.example.mapber")
                }
            }
        })

        val skipButton = findViewById<Button>(R.id.skip_button)
        skipButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Skipping brings the connection layout back before the app either closes or
                // continues start-up.
                cantConnectLayout.visibility = View.VISIBLE
                updateLayout.visibility = View.GONE

                // Skipping a mandatory update closes the app
                if (requireUpdate == 2) {
                    finish()
                } else {
                    checkLanguage()
                }
            }
        })

        return true
    }

    /**
     * Picks the language id. A positive EXTRAS_LANG_ID in the launch intent wins; otherwise the id
     * stored through LocaleHelper is used. Zero means no choice has been made yet, so the picker
     * is shown and its taps go through setLanguage.
     */
    private fun checkLanguage() {
        val extras = intent.extras
        val extrasLangId = extras?.getInt(Constants.EXTRAS_LANG_ID) ?: 0
        val langId = if (extrasLangId > 0) extrasLangId else LocaleHelper.getLanguageId(this)

        if (langId == 0) {
            cantConnectLayout.visibility = View.GONE
            languageLayout.visibility = View.VISIBLE

            val vi: ImageView = findViewById(R.id.lang_vi_image_view)
            // The two flag images pass the fixed ids 1 and 2 to setLanguage.
            vi.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    setLanguage(1)
                }
            })

            val en: ImageView = findViewById(R.id.lang_en_image_view)
            en.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    setLanguage(2)
                }
            })
        } else {
            getAllData(langId)
        }

        // The retry button is wired on every call with the langId chosen here, so a retry reloads
        // the catalogues in that same language.
        val retry = findViewById<Button>(R.id.retry_button)
        retry.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                getAllData(langId)
            }
        })
    }

    /**
     * Registers this device with the server under the chosen language, sending hardware and OS
     * details. Only a successful reply moves on to getAllData; on error just the progress is
     * hidden and the picker stays up for another tap.
     */
    private fun setLanguage(langId: Int) {
        showProgress(true)

        val url = Constants.SERVER_URL + "InsertUsrDevice"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("SYS_LANGUAGE_ID", langId.toString())
            // Coordinates are sent as empty strings.
            jsonRequest.put("LATITUDE", "")
            jsonRequest.put("LONGITUDE", "")
            jsonRequest.put("MANUFACTURE", Build.MANUFACTURER)
            jsonRequest.put("SERIAL_NUMBER", Utils.getSerialNumber(this))
            jsonRequest.put("IMEI", Utils.getImei(this))
            jsonRequest.put("OS_NAME", Constants.OS_NAME)
            jsonRequest.put("OS_VERSION", Build.VERSION.RELEASE)
            jsonRequest.put("OS_BUILDDATE", Build.TIME.toString())
            jsonRequest.put("DEVICE_ID", Utils.getDeviceId(this))
            jsonRequest.put("DEVICE_CODE", Build.PRODUCT)
            jsonRequest.put("DEVICE_NAME", Build.MODEL)
            jsonRequest.put("DEVICE_VERSION", Build.VERSION.SDK_INT.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                showProgress(false)

                // The connection layout comes back while the catalogues load.
                cantConnectLayout.visibility = View.VISIBLE
                languageLayout.visibility = View.GONE

                getAllData(langId)
            }

            override fun onError(error: String) {
                showProgress(false)
            }
        })
    }

    /**
     * Loads every catalogue for langId. The five requests below run at once and each writes its
     * own EstateManager collection, so the order they finish in does not matter. The type, trade,
     * direction and parameter requests call checkIfDone only on success. The unit request calls it
     * on error too. The sixth call comes from getDistricts at the end of the chain that
     * getCountries starts.
     */
    private fun getAllData(langId: Int) {
        // Reset before any request goes out, so checkIfDone counts only this run's replies.
        numSuccess = 0
        // A retry or a language change loads the catalogues again: they replace the old ones.
        EstateManager.types.clear()
        EstateManager.trades.clear()
        EstateManager.houseDirections.clear()
        EstateManager.priceUnits.clear()
        EstateManager.countries.clear()

        // Progress stays up through all six loads. The error handlers that hide it are the ones
        // that do not count toward completion, so a failure there stops start-up on the connection
        // layout with the retry button.
        showProgress(true)

        val getTypeUrl = Constants.SERVER_URL + "GetCatRealEstatesType"
        val getTradeUrl = Constants.SERVER_URL + "GetCatRealEstatesExchange"
        val getDirectionUrl = Constants.SERVER_URL + "GetDirection"
        val getUnitUrl = Constants.SERVER_URL + "GetCatUnitDetail"
        val getParamUrl = Constants.SERVER_URL + "GetSysParameter"

        // One request body, holding only the language id, is shared by all five calls.
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("SYS_LANGUAGE_ID", langId.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, getTypeUrl, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                val items = EstateManager.types

                // Rows that fail to parse are skipped; the others are appended in server order.
                for (i in 0 until result.length()) {
                    try {
                        val jsonObject = result.getJSONObject(i)
                        val id = jsonObject.getString("Id")
                        val name = jsonObject.getString("Name")
                        items.add(SpinnerItem(id, name))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                checkIfDone(langId)
            }

            override fun onError(error: String) {
                showProgress(false)
            }
        })

        VolleyNetwork.newPostJsonRequest(this, getTradeUrl, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                val items = EstateManager.trades

                // Same parsing as the type catalogue, into EstateManager.trades.
                for (i in 0 until result.length()) {
                    try {
                        val jsonObject = result.getJSONObject(i)
                        val id = jsonObject.getString("Id")
                        val name = jsonObject.getString("Name")
                        items.add(SpinnerItem(id, name))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                checkIfDone(langId)
            }

            override fun onError(error: String) {
                showProgress(false)
            }
        })

        VolleyNetwork.newPostJsonRequest(this, getDirectionUrl, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                val items = EstateManager.houseDirections

                for (i in 0 until result.length()) {
                    try {
                        val jsonObject = result.getJSONObject(i)
                        val id = jsonObject.getString("Id")
                        // Directions carry their label under "Title" rather than "Name".
                        val name = jsonObject.getString("Title")
                        items.add(SpinnerItem(id, name))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                checkIfDone(langId)
            }

            override fun onError(error: String) {
                showProgress(false)
            }
        })

        VolleyNetwork.newPostJsonRequest(this, getUnitUrl, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                // Groups price units by trade id. Each row goes into the list for its
                // CatRealEstatesExchangedId, and that list is created the first time the id
                // appears. For example, rows (trade 1, A), (trade 2, B) and (trade 1, C) give 1 →
                // [A, C] and 2 → [B].
                val map = EstateManager.priceUnits

                for (i in 0 until result.length()) {
                    try {
                        val jsonObject = result.getJSONObject(i)
                        val tradeId = jsonObject.getString("CatRealEstatesExchangedId")

                        if (!map.containsKey(tradeId)) {
                            map[tradeId] = ArrayList()
                        }

                        val id = jsonObject.getString("Id")
                        val name = jsonObject.getString("Title")

                        map[tradeId]!!.add(SpinnerItem(id, name))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                checkIfDone(langId)
            }

            // Counting the error keeps start-up going even when priceUnits stays empty.
            override fun onError(error: String) {
                checkIfDone(langId)
            }
        })

        VolleyNetwork.newPostJsonRequest(this, getParamUrl, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                // Only three parameter codes are read and other codes are ignored. A setting whose
                // code is missing keeps its earlier value in Constants.
                for (i in 0 until result.length()) {
                    try {
                        val jsonObject = result.getJSONObject(i)
                        val code = jsonObject.getString("Code")
                        val value = jsonObject.getString("Value")

                        // FILE_UPLOAD_MAX_SIZE arrives in megabytes and is stored in bytes: "5"
                        // becomes 5 × 1024 × 1024 = 5242880. RELOAD_APP is stored in
                        // REFRESH_DATA_TIME.
                        when (code) {
                            "FILE_UPLOAD_MAX_SIZE" -> Constants.FILE_UPLOAD_MAX_SIZE = value.toLong() * 1024 * 1024
                            "FILE_UPLOAD_COUNT" -> Constants.FILE_UPLOAD_COUNT = Integer.parseInt(value)
                            "RELOAD_APP" -> Constants.REFRESH_DATA_TIME = Integer.parseInt(value)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                checkIfDone(langId)
            }

            override fun onError(error: String) {
                showProgress(false)
            }
        })

        // Countries, cities and districts load one after another because each level is attached to
        // the objects of the level before it.
        getCountries(langId)
    }

    /**
     * Throws JSONException when any of the four keys is missing; the callers skip that row.
     */
    private fun getRegion(jsonObject: JSONObject): Region {
        val id = jsonObject.getString("Id")
        val code = jsonObject.getString("Code")
        val name = jsonObject.getString("Name")
        val shortName = jsonObject.getString("ShortName")
        return Region(id, code, name, shortName)
    }

    /**
     * Fills EstateManager.countries and then calls getCities. An error here ends the chain, so
     * checkIfDone never gets its sixth call.
     */
    private fun getCountries(langId: Int) {
        val url = Constants.SERVER_URL + "GetCataCountry"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("SYS_LANGUAGE_ID", langId.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                val countries = EstateManager.countries

                for (i in 0 until result.length()) {
                    try {
                        countries.add(getRegion(result.getJSONObject(i)))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                // Cities are requested only after every country is in place, because they are
                // attached to country objects.
                getCities(langId)
            }

            override fun onError(error: String) {
                showProgress(false)
            }
        })
    }

    /**
     * Attaches each city to its country's children list. cityMap caches, per country id, the
     * children list of the matching Region in EstateManager.countries, so adding to the cached
     * list adds to the country itself.
     */
    private fun getCities(langId: Int) {
        val url = Constants.SERVER_URL + "GetCataCity"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("SYS_LANGUAGE_ID", langId.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                val cityMap = LinkedHashMap<String, MutableList<Region>>()

                for (i in 0 until result.length()) {
                    try {
                        val jsonObject = result.getJSONObject(i)
                        val countryId = jsonObject.getString("CountryId")

                        // A linear scan finds the country the first time its id appears. When none
                        // matches, no entry is made, and the ?.add below drops the city.
                        if (!cityMap.containsKey(countryId)) {
                            for (country in EstateManager.countries) {
                                if (country.id == countryId) {
                                    cityMap[countryId] = country.children
                                    break
                                }
                            }
                        }

                        cityMap[countryId]?.add(getRegion(jsonObject))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                getDistricts(langId)
            }

            override fun onError(error: String) {
                showProgress(false)
            }
        })
    }

    /**
     * Uses the same pattern one level down. districtMap maps a country id to a city id to that
     * city's children list, found through EstateManager.getCities, and each district is appended
     * there. Both the success and the error path count toward completion.
     */
    private fun getDistricts(langId: Int) {
        val url = Constants.SERVER_URL + "CataDistrict"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("SYS_LANGUAGE_ID", langId.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                val districtMap = LinkedHashMap<String, MutableMap<String, MutableList<Region>>>()

                for (i in 0 until result.length()) {
                    try {
                        val jsonObject = result.getJSONObject(i)
                        val countryId = jsonObject.getString("CountryId")
                        val cityId = jsonObject.getString("CityId")

                        if (!districtMap.containsKey(countryId)) {
                            // An inner map is created for every country id seen, even one that
                            // matches no country, so the !! lookups below always find a map.
                            districtMap[countryId] = LinkedHashMap()
                        }

                        // Unlike the city loop, this scan does not stop at the first match. When
                        // several cities share an id, the last one gets the list entry.
                        if (!districtMap[countryId]!!.containsKey(cityId)) {
                            for (country in EstateManager.countries) {
                                if (country.id == countryId) {
                                    for (city in EstateManager.getCities(country.id)) {
                                        if (city.id == cityId) {
                                            districtMap[countryId]!![cityId] = city.children
                                        }
                                    }
                                }
                            }
                        }

                        // A district whose city was not found has no list and is dropped by ?.add.
                        districtMap[countryId]!![cityId]?.add(getRegion(jsonObject))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                checkIfDone(langId)
            }

            override fun onError(error: String) {
                checkIfDone(langId)
            }
        })
    }

    /**
     * Runs after each counted load. The prefix ++ compares the new count, so the sixth call is the
     * one that proceeds. The language id is saved only here, after everything has loaded; then any
     * stored user is restored and MapsActivity opens.
     */
    private fun checkIfDone(langId: Int) {
        if (++numSuccess == 6) {
            LocaleHelper.setLanguageId(this@MainActivity, langId)

            // With no saved user, the empty default skips restoring one.
            val userString = PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getString(Constants.PREF_USER, "")!!
            if (userString.isNotEmpty()) {
                try {
                    // The string is split on commas and trailing empty pieces are dropped. Fewer
                    // than five pieces throws an index exception, which the catch swallows,
                    // leaving EstateManager.user unset. The last User argument is passed empty.
                    val userStrings = userString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // The stored values are the id, full name, e-mail, phone and user name, in that order
                    val user = User(userStrings[0], userStrings[1], userStrings[2], userStrings[3], userStrings[4], "")
                    EstateManager.user = user
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val intent = Intent(this@MainActivity, MapsActivity::class.java)
            // NEW_TASK together with CLEAR_TASK removes this start-up screen from the back stack,
            // so Back from the map does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
    }
}
