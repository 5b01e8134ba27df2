/*
 * Drives the main map screen. Estates are shown as markers around the camera position. A signed-in
 * user can drop a point to get its address and then route to it, share it or save an estate there.
 * The screen also offers type, trade and city filters and a title search. Server results flow into
 * setEstateList, which redraws every marker. Loads are triggered by camera moves of more than 1000
 * metres, filter changes, saved estates, the refresh button, and EstateManager notifications
 * received through Observer. The activity registers with EstateManager in onCreate and unregisters
 * in onDestroy, and location updates follow onStart and onStop once requestLocationUpdates has
 * made the callback. Map work starts in onMapReady, since map is lateinit until the fragment
 * delivers it.
 */
package com.example.mapber.controllers

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.Resources
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.provider.BaseColumns
import android.text.Html
import android.util.Log
import android.util.Pair
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.View.OnClickListener
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.cursoradapter.widget.CursorAdapter
import androidx.cursoradapter.widget.SimpleCursorAdapter
import com.example.mapber.Constants
import com.example.mapber.EstateManager
import com.example.mapber.FetchAddressIntentService
import com.example.mapber.R
import com.example.mapber.models.Estate
import com.example.mapber.models.Region
import com.example.mapber.models.SpinnerItem
import com.example.mapber.utils.Utils
import com.example.mapber.utils.VolleyNetwork
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnCameraIdleListener
import com.google.android.gms.maps.GoogleMap.OnMapClickListener
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.maps.android.SphericalUtil
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.util.Observable
import java.util.Observer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Zoom used for both the first location fix and an estate handed on through EXTRAS_ESTATE.
 */
private const val CAMERA_ZOOM = 16f
/**
 * Request codes that tell results apart in onActivityResult and onRequestPermissionsResult.
 */
private const val LOCATION_ENABLED_REQUEST_CODE = 1
private const val LOCATION_PERMISSION_REQUEST_CODE = 2
/**
 * Bottom margins in dp for the my-location button: START while no point panel is shown, and UP
 * while locationSetLayout is visible so the button sits above the panel.
 */
private const val MY_LOCATION_START = 30f
private const val MY_LOCATION_UP = 180f
private const val SAVE_ESTATE_REQUEST_CODE = 3
/**
 * The suggestion cursor's column and the adapter's from mapping share this name, so the two always
 * match.
 */
private const val SEARCH_COLUMN_NAME = "Title"

@Suppress("DEPRECATION")
class MapsActivity : BaseActivity(),
    OnMapReadyCallback,
    OnMapClickListener,
    OnMapLongClickListener,
    OnMarkerClickListener,
    OnCameraIdleListener,
    ActivityCompat.OnRequestPermissionsResultCallback,
    Observer {

    private lateinit var map: GoogleMap
    /**
     * Index (0 to 2) of the highlighted map-type tile, or -1 before any tile has been tapped.
     */
    private var mapType = -1
    /**
     * The user's long-press marker, or null when no point is placed. Unlike estate markers, it
     * carries no tag.
     */
    private var setMarker: Marker? = null

    /**
     * Both clients are made in createLocationRequest. locationCallback stays null until
     * requestLocationUpdates runs with permission, and that null is what onStart and onStop test.
     */
    private var locationClient: FusedLocationProviderClient? = null
    private var locationRequest: LocationRequest? = null
    private var locationCallback: LocationCallback? = null
    private lateinit var myLocationButton: ImageView

    private lateinit var searchView: SearchView
    private lateinit var searchAdapter: SimpleCursorAdapter
    /**
     * Holds the id and title of each current suggestion, in the same order as the cursor rows, so
     * a suggestion position indexes straight into this list.
     */
    private val searchEstates = ArrayList<Pair<String, String>>()

    private lateinit var filterLayout: View
    private lateinit var mapTypeLayout: View
    private lateinit var locationSetLayout: View
    private lateinit var cityFilterLayout: View
    private lateinit var cityFilterProgressBar: ProgressBar
    private lateinit var locationAddressTextView: TextView
    private lateinit var addressProgressBar: ProgressBar
    /**
     * Filled in findViews, one checkbox per type or trade, with the catalogue id stored in its
     * tag.
     */
    private val typeCheckBoxes = ArrayList<CheckBox>()
    private val tradeCheckBoxes = ArrayList<CheckBox>()
    private lateinit var cityLayout: LinearLayout

    /**
     * The Handler is created while the activity is being built, so address results are delivered
     * on that thread, the one that may touch the views.
     */
    private val resultReceiver = AddressResultReceiver(Handler())
    /**
     * Centre of the last loaded area. It starts at 0,0, so the first camera rest at any real place
     * triggers a load.
     */
    private var lastTarget = LatLng(0.0, 0.0)

    /**
     * Both lists start with every catalogue id (filled in onCreate) and are edited when the filter
     * panel closes. An empty list makes getEstateList clear the map without a request.
     */
    private var selectedTypeIds = ArrayList<String>()
    private var selectedTradeIds = ArrayList<String>()

    companion object {
        private const val TAG = "MapsActivity"
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_maps
    }

    override fun isMenuEnabled(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Observe menu and search refreshes
        EstateManager.addObserver(this)

        // Set lat lng empty
        EstateManager.latitude = ""
        // Blanking the stored coordinates makes the next fix in requestLocationUpdates count as
        // the first one, which moves the camera.
        EstateManager.longitude = ""

        // Get all types selected
        for (item in EstateManager.types) {
            // Every type starts selected, matching the checked boxes that findViews creates.
            selectedTypeIds.add(item.id)
        }
        // Get all trades selected
        for (item in EstateManager.trades) {
            selectedTradeIds.add(item.id)
        }

        // Init map
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady is called later; nothing may use map before then.
        mapFragment.getMapAsync(this)

        // Search estate
        val from = arrayOf(SEARCH_COLUMN_NAME)
        val to = intArrayOf(android.R.id.text1)
        // Starts with no cursor; searchEstate swaps one in for each reply.
        searchAdapter = SimpleCursorAdapter(this, android.R.layout.simple_spinner_dropdown_item, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER)

        // Init view
        findViews()

        // Init location
        createLocationRequest()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // searchView exists only after the menu is inflated here, so its listeners are attached in
        // this method.
        menuInflater.inflate(R.menu.action_search, menu)

        // Text search
        val sm = getSystemService(SEARCH_SERVICE) as SearchManager
        val item = menu.findItem(R.id.action_search)
        searchView = item.actionView as SearchView
        searchView.setSearchableInfo(sm.getSearchableInfo(componentName))
        // The search field opens expanded rather than as an icon.
        searchView.setIconified(false)
        searchView.suggestionsAdapter = searchAdapter
        searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
            override fun onSuggestionSelect(position: Int): Boolean {
                return false
            }

            override fun onSuggestionClick(position: Int): Boolean {
                val ca = searchView.suggestionsAdapter
                val cursor = ca.cursor
                // Moves to the tapped row and submits its title as the query. Setting the text
                // also fires onQueryTextChange, which starts another search for that title.
                cursor.moveToPosition(position)
                searchView.setQuery(cursor.getString(cursor.getColumnIndex(SEARCH_COLUMN_NAME)), true)

                val intent = Intent(this@MapsActivity, EstateDetailActivity::class.java)
                // The position is also the row's index in searchEstates, because the cursor rows
                // were built in that order.
                intent.putExtra(Constants.EXTRAS_ESTATE_ID, searchEstates[position].first)
                startActivity(intent)
                return true
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }

            // Every change of text sends a search request; searchEstate ignores empty text.
            override fun onQueryTextChange(s: String): Boolean {
                searchEstate(s)
                return true
            }
        })

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than OK, such as a declined settings dialog or a cancelled save, are
        // ignored.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            // Location settings resolved
            LOCATION_ENABLED_REQUEST_CODE -> requestLocationUpdates()
            // Estate saved
            SAVE_ESTATE_REQUEST_CODE -> {
                // The placed point is dropped and the area reloaded so the newly saved estate
                // appears as a marker.
                removeCurrentMarker()
                getEstateList()
            }
        }

    }

    @SuppressLint("MissingPermission")
    override fun onStart() {
        super.onStart()
        // Registers again after onStop removed updates. Before requestLocationUpdates has run, the
        // callback is null and nothing happens.
        if (locationCallback != null && locationClient != null) {
            locationClient!!.requestLocationUpdates(locationRequest, locationCallback, null)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onStop() {
        super.onStop()
        // Updates stop while the screen is not visible.
        if (locationCallback != null && locationClient != null) {
            locationClient!!.removeLocationUpdates(locationCallback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EstateManager.deleteObserver(this)
    }

    /**
     * Maps
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            // A style that fails to load or parse is only logged, and the map keeps its default
            // look.
            val success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style))
            if (!success) {
                Log.e(TAG, "Style parsing failed")
            }
        } catch (e: Resources.NotFoundException) {
            Log.e(TAG, "Can't find style. Error: ", e)
        }

        // Listeners are set only after map is assigned, because every handler uses it.
        map = googleMap
        map.setOnMapClickListener(this)
        map.setOnMapLongClickListener(this)
        map.setOnMarkerClickListener(this)
        map.setOnCameraIdleListener(this)
        // The detail screen's map button hands on the estate to show
        intent.getParcelableExtra<Estate>(Constants.EXTRAS_ESTATE)?.let {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude.toDouble(), it.longitude.toDouble()), CAMERA_ZOOM))
        }
        // The my-location layer is enabled last, once the map and its fragment view exist.
        enableMyLocation()
    }

    override fun onMapClick(latLng: LatLng) {
        // A tap on empty map clears the placed point and its panel.
        removeCurrentMarker()
    }

    override fun onMapLongClick(latLng: LatLng) {
        // Check user
        if (EstateManager.user == null) {
            return
        }
        // Move to current marker
        map.animateCamera(CameraUpdateFactory.newLatLng(latLng))
        // Set marker
        setMarker?.remove()
        // The previous placed marker is removed first, so at most one exists.
        setMarker = map.addMarker(MarkerOptions().position(latLng))
        locationSetLayout.visibility = View.VISIBLE
        setMyLocationBottomMargin(MY_LOCATION_UP)
        // Get address
        val intent = Intent(this, FetchAddressIntentService::class.java)
        intent.putExtra(Constants.RECEIVER, resultReceiver)
        intent.putExtra(Constants.LOCATION_DATA_EXTRA, latLng)
        startService(intent)
        addressProgressBar.visibility = View.VISIBLE
        locationAddressTextView.visibility = View.GONE
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // Move to current marker
        map.animateCamera(CameraUpdateFactory.newLatLng(marker.position))
        // While the point panel is open, any marker tap just closes it and removes the placed
        // marker. Otherwise the marker is treated as an estate, and the id in its tag is opened in
        // the detail screen.
        if (locationSetLayout.visibility == View.VISIBLE) {
            locationSetLayout.visibility = View.GONE
            setMyLocationBottomMargin(MY_LOCATION_START)
            setMarker?.remove()
            setMarker = null
        }
        else {
            // Open estate
            val estateId = marker.tag as String
            val intent = Intent(this, EstateDetailActivity::class.java)
            intent.putExtra(Constants.EXTRAS_ESTATE_ID, estateId)
            startActivity(intent)
        }
        return true
    }

    override fun onCameraIdle() {
        // Loads only after the camera rests more than 1000 metres (SphericalUtil returns metres)
        // from lastTarget. A pan of 600 m loads nothing, and a further 500 m in the same direction
        // does, because the distance is measured from the last loaded centre. Passing false avoids
        // the blocking progress while panning.
        val target = map.cameraPosition.target
        val distance = SphericalUtil.computeDistanceBetween(lastTarget, target)
        if (distance > 1000) {
            lastTarget = target
            getEstateList(false)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Both the my-location layer and the updates start only when fine location was granted in
        // this request.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE
            && isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
            enableMyLocation()
            requestLocationUpdates()
        }
    }

    /**
     * Observer
     */
    override fun update(o: Observable, arg: Any) {
        // arg must be an Int; each code triggers its own refresh, and other codes are ignored.
        when (arg as Int) {
            // Refresh menu
            EstateManager.REFRESH_MENU -> inflateMenu()
            // Refresh search
            EstateManager.REFRESH_SEARCH -> getEstateList()
        }
    }

    /**
     * Get all views
     */
    private fun findViews() {
        // Looks up the panels and wires every control. The filter checkboxes and the country
        // spinner are built from EstateManager's catalogues, so those must already be loaded when
        // this screen opens.
        mapTypeLayout = findViewById(R.id.map_type_layout)
        filterLayout = findViewById(R.id.filter_layout)
        cityFilterLayout = findViewById(R.id.city_filter_layout)
        cityFilterProgressBar = findViewById(R.id.city_filter_progress_bar)
        locationSetLayout = findViewById(R.id.location_set_layout)
        locationAddressTextView = findViewById(R.id.location_address_text_view)
        addressProgressBar = findViewById(R.id.get_address_progress_bar)

        // Set current location
        val directButton = findViewById<Button>(R.id.direct_button)
        val shareButton = findViewById<Button>(R.id.share_button)
        val saveButton = findViewById<Button>(R.id.save_button)
        // The direct, share and save buttons sit in locationSetLayout, which is shown only while a
        // point is placed, so they read setMarker!!.
        directButton.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                Utils.direct(this@MapsActivity, setMarker!!.position.latitude.toString(), setMarker!!.position.longitude.toString())
            }
        })
        shareButton.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                // Builds the share link from LOCAL_HOST and the point's coordinates. The string
                // resource gets the link twice, and fromHtml turns the result into plain text.
                val shareLink = String.format("http://%1\$s/RealEstatesShare.aspx?lat=%2\$s&lng=%3\$s",
                        Constants.LOCAL_HOST, setMarker!!.position.latitude.toString(), setMarker!!.position.longitude.toString())
                val shareSubject = getString(R.string.map_share_subject)
                val shareText = Html.fromHtml(getString(R.string.map_share_text, shareLink, shareLink), Html.FROM_HTML_MODE_COMPACT).toString()
                Utils.share(this@MapsActivity, shareSubject, shareText)
            }
        })
        saveButton.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@MapsActivity, SaveEstateActivity::class.java)
                // Coordinates go out as strings, together with whatever address text the panel
                // shows at that moment.
                intent.putExtra("extras_lat", setMarker!!.position.latitude.toString())
                intent.putExtra("extras_lng", setMarker!!.position.longitude.toString())
                intent.putExtra(Constants.EXTRAS_LAT_LNG_NAME, locationAddressTextView.text)
                // The outcome comes back to onActivityResult under SAVE_ESTATE_REQUEST_CODE.
                startActivityForResult(intent, SAVE_ESTATE_REQUEST_CODE)
            }
        })

        // Set change map type
        val mapTypeButton = findViewById<ImageButton>(R.id.map_type_button)
        mapTypeButton.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                mapTypeLayout.visibility = View.VISIBLE
            }
        })

        // Set filter
        val filterButton = findViewById<ImageButton>(R.id.filter_button)
        filterButton.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                filterLayout.visibility = View.VISIBLE
            }
        })

        // Set city filter
        val cityFilterButton = findViewById<ImageButton>(R.id.city_filter_button)
        cityFilterButton.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                cityFilterLayout.visibility = View.VISIBLE
            }
        })

        // Set refresh
        val refreshButton = findViewById<ImageButton>(R.id.refresh_button)
        // Hidden from the start. Its handler clears searchQuery so the next load goes back to the
        // area request.
        refreshButton.visibility = View.GONE
        refreshButton.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                EstateManager.searchQuery = ""
                getEstateList()
            }
        })

        // Close map type
        val closeMapType = findViewById<ImageView>(R.id.close_map_type_image_view)
        closeMapType.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                mapTypeLayout.visibility = View.GONE
            }
        })

        // Close filter
        val closeFilter = findViewById<ImageView>(R.id.close_filter_image_view)
        closeFilter.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                // Closing the panel reconciles the checkbox states with the selected id lists and
                // reloads only when something changed. For example, with types a, b and c all
                // selected, unchecking b removes it, and the next request sends
                // CAT_REAL_ESTATES_TYPE_ID "a,c".
                filterLayout.visibility = View.GONE

                var isChanged = false
                // Add selected type ids
                for (checkBox in typeCheckBoxes) {
                    val id = checkBox.tag as String
                    // Get select type ids
                    if (checkBox.isChecked) {
                        if (!selectedTypeIds.contains(id)) {
                            selectedTypeIds.add(id)
                            isChanged = true
                        }
                    }
                    else {
                        if (selectedTypeIds.contains(id)) {
                            selectedTypeIds.remove(id)
                            isChanged = true
                        }
                    }
                }
                // Add selected trade ids
                for (checkBox in tradeCheckBoxes) {
                    val id = checkBox.tag as String
                    // Get select trade ids
                    if (checkBox.isChecked) {
                        if (!selectedTradeIds.contains(id)) {
                            selectedTradeIds.add(id)
                            isChanged = true
                        }
                    }
                    else {
                        if (selectedTradeIds.contains(id)) {
                            selectedTradeIds.remove(id)
                            isChanged = true
                        }
                    }
                }
                // Refresh list
                if (isChanged) {
                    getEstateList()
                }
            }
        })

        // Close city filter
        val closeCityFilter = findViewById<ImageView>(R.id.close_city_filter_image_view)
        closeCityFilter.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                cityFilterLayout.visibility = View.GONE
            }
        })

        // Map type onClick
        val mapTypeImageViews = ArrayList<ImageView>()
        val mapTypeTextViews = ArrayList<TextView>()
        mapTypeImageViews.add(findViewById(R.id.map_type_normal_image_view))
        mapTypeImageViews.add(findViewById(R.id.map_type_satellite_image_view))
        mapTypeImageViews.add(findViewById(R.id.map_type_terrain_image_view))
        mapTypeTextViews.add(findViewById(R.id.map_type_normal_text_view))
        mapTypeTextViews.add(findViewById(R.id.map_type_satellite_text_view))
        mapTypeTextViews.add(findViewById(R.id.map_type_terrain_text_view))
        // Taken from the first text view before any tile recolours it, and used to restore a tile
        // when it is deselected.
        val defaultTextColor = mapTypeTextViews[0].textColors
        // Tiles 0, 1 and 2 set map types i + 1, which are GoogleMap.MAP_TYPE_NORMAL, SATELLITE and
        // TERRAIN in the order of the tile ids. Tapping the tile already selected does nothing.
        // The old highlight is cleared only when one exists (mapType > -1).
        for (i in 0..2) {
            mapTypeImageViews[i].setOnClickListener(object : OnClickListener {
                override fun onClick(view: View) {
                    if (mapType != i) {
                        map.mapType = i + 1
                        if (mapType > -1) {
                            mapTypeImageViews[mapType].background = null
                            mapTypeTextViews[mapType].setTextColor(defaultTextColor)
                        }
                        mapType = i
                        mapTypeImageViews[mapType].setBackgroundResource(R.drawable.red_border)
                        mapTypeTextViews[mapType].setTextColor(getColor(R.color.colorPrimary))
                    }
                }
            })
        }

        // Init checkboxes
        val typeTextView = findViewById<TextView>(R.id.estate_type_text_view)
        val tradeTextView = findViewById<TextView>(R.id.trade_method_text_view)
        val typeLayout = findViewById<LinearLayout>(R.id.estate_type_layout)
        val tradeLayout = findViewById<LinearLayout>(R.id.trade_method_layout)
        val estateTypes = EstateManager.types
        val estateTrades = EstateManager.trades
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Prefixes "- " to each section heading.
        typeTextView.text = "- ${typeTextView.text}"
        tradeTextView.text = "- ${tradeTextView.text}"
        for (type in estateTypes) {
            val checkBox = CheckBox(this)
            checkBox.text = type.name
            // Every box starts checked, matching selectedTypeIds and selectedTradeIds, which
            // onCreate fills with every id.
            checkBox.isChecked = true
            checkBox.tag = type.id
            typeLayout.addView(checkBox, layoutParams)
            typeCheckBoxes.add(checkBox)
        }
        for (trade in estateTrades) {
            val checkBox = CheckBox(this)
            checkBox.text = trade.name
            checkBox.isChecked = true
            checkBox.tag = trade.id
            tradeLayout.addView(checkBox, layoutParams)
            tradeCheckBoxes.add(checkBox)
        }

        // City layout
        val countrySpinner = findViewById<Spinner>(R.id.country_spinner)
        cityLayout = findViewById(R.id.city_layout)
        val countries = EstateManager.getSpinnerCountries()
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, countries)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        countrySpinner.adapter = adapter
        // Each selection clears the city tree and fetches it for the chosen country. The spinner
        // also reports its first selection once the adapter is set, which loads the first country.
        countrySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                cityLayout.removeAllViews()

                val country = countrySpinner.getItemAtPosition(position) as SpinnerItem
                val countryId = country.id
                getCities(countryId)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    /**
     * With isShowProgress show progress bar
     */
    private fun getEstateList(isShowProgress: Boolean = true) {
        // Fetches estates and hands them to setEstateList. An empty type or trade selection clears
        // the map without a request.
        if (selectedTypeIds.size == 0 || selectedTradeIds.size == 0) {
            setEstateList(ArrayList())
            return
        }

        // With isShowProgress, a visible progress bar is taken to mean a load is already running,
        // and this call is dropped. Background loads from camera moves skip this check.
        if (isShowProgress && progressBar.visibility == View.VISIBLE) {
            return
        }
        if (isShowProgress) {
            showProgress(true)
        }

        val url = Constants.SERVER_URL + "GetRealEstatesAll"
        var jsonRequest = JSONObject()
        try {
            // Search query
            val queryLen = EstateManager.searchQuery.length
            // A stored searchQuery (a JSON string set by the city filter) replaces the whole body,
            // so the area and filter fields are not sent.
            if (queryLen > 0) {
                jsonRequest = JSONObject(EstateManager.searchQuery)
            }
            else {
                val latitude = lastTarget.latitude.toString()
                val longitude = lastTarget.longitude.toString()
                jsonRequest.put("LATITUDE", latitude)
                jsonRequest.put("LONGITUDE", longitude)
                // Int.MAX_VALUE asks for every match in one page; RADIUS is sent as the literal
                // "10".
                jsonRequest.put("PAGE_SIZE", Int.MAX_VALUE.toString())
                jsonRequest.put("RADIUS", "10")

                // Type list
                if (selectedTypeIds.size < EstateManager.types.size) {
                    val typeIds = StringBuilder()
                    for (id in selectedTypeIds) {
                        typeIds.append(id + ",")
                    }
                    if (typeIds.isNotEmpty()) {
                        typeIds.deleteCharAt(typeIds.length - 1)
                    }
                    jsonRequest.put("CAT_REAL_ESTATES_TYPE_ID", typeIds)
                }
                // Trade list
                if (selectedTradeIds.size < EstateManager.trades.size) {
                    val tradeIds = StringBuilder()
                    for (id in selectedTradeIds) {
                        tradeIds.append(id + ",")
                    }
                    if (tradeIds.isNotEmpty()) {
                        tradeIds.deleteCharAt(tradeIds.length - 1)
                    }
                    jsonRequest.put("CAT_REAL_ESTATES_EXCHANGE_ID", tradeIds)
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                if (isShowProgress) {
                    showProgress(false)
                }

                val listEstate = ArrayList<Estate>()
                for (i in 0 until result.length()) {
                    try {
                        val jsonObject = result.getJSONObject(i)
                        val estate = Utils.getEstateFromJson(jsonObject)
                        // Estates without coordinates are dropped here.
                        if (estate.latitude.isNotEmpty() && estate.longitude.isNotEmpty()) {
                            listEstate.add(estate)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                setEstateList(listEstate)
            }

            override fun onError(error: String) {
                if (isShowProgress) {
                    showProgress(false)
                }
                // A failed load clears every estate marker.
                setEstateList(ArrayList())
            }
        })
    }

    /**
     * Set list estate to map
     */
    private fun setEstateList(result: List<Estate>) {
        // Removes every marker before the new set is drawn, so results never pile up across
        // reloads. The placed point is put back until a tap clears it.
        val placed = setMarker?.position
        map.clear()
        setMarker = placed?.let { map.addMarker(MarkerOptions().position(it)) }
        for (estate in result) {
            if (estate.latitude.isEmpty() || estate.longitude.isEmpty()) {
                continue
            }
            val latLng = LatLng(estate.latitude.toDouble(), estate.longitude.toDouble())
            val marker = map.addMarker(MarkerOptions().position(latLng))
            marker.tag = estate.id
            // The Target's load hooks do nothing, so the marker shows the default pin until the
            // icon bitmap arrives, and keeps it if loading fails.
            Picasso.get().load(estate.icon).placeholder(R.drawable.ic_building).into(object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
                }
                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) { }
                override fun onPrepareLoad(placeHolderDrawable: Drawable) { }
            })
        }
    }

    /**
     * Get all cities and put to city layout
     */
    private fun getCities(countryId: String) {
        // Fetches one country's city and district tree with estate counts and passes it to
        // parseCity. Counts go into two flat lists in reply order: one entry per city, and one per
        // district across all cities.
        cityFilterProgressBar.visibility = View.VISIBLE
        val url = Constants.SERVER_URL + "GetEstatesByCityDistrict"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("CAT_COUNTRY_ID", countryId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                cityFilterProgressBar.visibility = View.GONE

                val cities = ArrayList<Region>()
                val estateCounts = ArrayList<String>()
                val districtCounts = ArrayList<String>()
                for (i in 0 until result.length()) {
                    try {
                        val cityObject = result.getJSONObject(i)
                        // Get city
                        val cityId = cityObject.getString("Id")
                        val cityName = cityObject.getString("Name")
                        val city = Region(cityId, "", cityName, "")
                        // Get district
                        val districtArray = cityObject.getJSONArray("Result")
                        for (j in 0 until districtArray.length()) {
                            val districtObject = districtArray.getJSONObject(j)
                            val districtId = districtObject.getString("Id")
                            val districtName = districtObject.getString("Name")
                            val district = Region(districtId, "", districtName, "")
                            city.children.add(district)
                            // Count district estate
                            val districtCount = districtObject.getString("CountEstate")
                            districtCounts.add(districtCount)
                        }
                        // Add city to list
                        cities.add(city)
                        // Count city estate
                        val estateCount = cityObject.getString("CountEstate")
                        estateCounts.add(estateCount)

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                parseCity(cities, estateCounts, districtCounts)
            }

            override fun onError(error: String) {
                cityFilterProgressBar.visibility = View.GONE
            }
        })
    }

    /**
     * Parse cities
     */
    private fun parseCity(cities: List<Region>, estateCounts: List<String>, districtCounts: List<String>) {
        // Builds the city tree views under the cityLayout field. index1 steps through estateCounts
        // once per city, and index2 steps through districtCounts once per district, in the nested
        // order getCities filled them. For example, city A with two districts and city B with one
        // use estateCounts[0] and [1], districtCounts[0] and [1] for A's districts, and [2] for
        // B's.
        val layoutParam1 = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParam1.bottomMargin = Utils.getDp(this, 10)
        val layoutParam2 = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParam2.leftMargin = Utils.getDp(this, 20)
        val layoutParamWrap = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParamWrap.rightMargin = Utils.getDp(this, 5)
        val textSize = 16f

        var index1 = 0
        var index2 = 0
        for (city in cities) {
            // This local row shadows the field, which is reached through this.cityLayout.
            val cityLayout = LinearLayout(this)
            cityLayout.layoutParams = layoutParam1
            this.cityLayout.addView(cityLayout)

            val cityIcon = ImageView(this)
            cityIcon.setImageResource(R.drawable.ic_tree_view)
            cityLayout.addView(cityIcon, layoutParamWrap)

            val nameText = TextView(this)
            nameText.text = city.name
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            nameText.setTextColor(getColor(R.color.colorPrimary))
            cityLayout.addView(nameText, layoutParamWrap)

            val countView = TextView(this)
            countView.text = " (${estateCounts[index1++]})"
            countView.setTextColor(getColor(R.color.colorBlue))
            countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            cityLayout.addView(countView, layoutParamWrap)
            // Tapping a city's count stores a city-id query in searchQuery and notifies observers
            // through refreshSearch, so this activity reloads from it in update. The estate list
            // screen then opens.
            countView.setOnClickListener(object : OnClickListener {
                override fun onClick(view: View) {
                    // Close layout
                    cityFilterLayout.visibility = View.GONE

                    // Query
                    val jsonRequest = JSONObject()
                    try {
                        jsonRequest.put("CAT_CITY_ID", city.id)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    EstateManager.searchQuery = jsonRequest.toString()
                    EstateManager.refreshSearch()

                    // Open estate list activity
                    val intent = Intent(this@MapsActivity, EstateActivity::class.java)
                    startActivity(intent)
                }
            })

            val districtLayout = LinearLayout(this)
            districtLayout.orientation = LinearLayout.VERTICAL
            // Districts start hidden; tapping the city name toggles them.
            districtLayout.visibility = View.GONE
            this.cityLayout.addView(districtLayout, layoutParam2)
            nameText.setOnClickListener(object : OnClickListener {
                override fun onClick(view: View) {
                    districtLayout.visibility = if (districtLayout.visibility == View.GONE) View.VISIBLE else View.GONE
                }
            })

            for (district in city.children) {
                val districtChildLayout = LinearLayout(this)
                districtChildLayout.layoutParams = layoutParam1
                districtLayout.addView(districtChildLayout)

                val districtIcon = ImageView(this)
                districtIcon.setImageResource(R.drawable.ic_tree_view)
                districtChildLayout.addView(districtIcon, layoutParamWrap)

                val districtNameText = TextView(this)
                districtNameText.text = district.name
                districtNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
                districtChildLayout.addView(districtNameText, layoutParamWrap)

                val districtCountText = TextView(this)
                districtCountText.text = " (${districtCounts[index2++]})"
                districtCountText.setTextColor(getColor(R.color.colorBlue))
                districtCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
                districtChildLayout.addView(districtCountText, layoutParamWrap)
                // The same flow as the city count, with a district-id query.
                districtCountText.setOnClickListener(object : OnClickListener {
                    override fun onClick(view: View) {
                        // Close layout
                        cityFilterLayout.visibility = View.GONE

                        // Query
                        val jsonRequest = JSONObject()
                        try {
                            jsonRequest.put("CAT_DISTRICT_ID", district.id)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        EstateManager.searchQuery = jsonRequest.toString()
                        EstateManager.refreshSearch()

                        // Open estate list activity
                        val intent = Intent(this@MapsActivity, EstateActivity::class.java)
                        startActivity(intent)
                    }
                })
            }
        }

    }

    /**
     * Location
     */
    private fun createLocationRequest() {
        // Sets a 5-minute interval, a 1-minute fastest interval and a 10-minute maximum wait (all
        // in milliseconds) at balanced power. The settings client is then asked whether the device
        // settings meet this request. Success starts updates. A resolvable failure shows the
        // system dialog, whose answer returns to onActivityResult as
        // LOCATION_ENABLED_REQUEST_CODE. Any other failure leaves location updates off.
        locationClient = LocationServices.getFusedLocationProviderClient(this)
        locationRequest = LocationRequest()
        locationRequest!!.interval = 300000
        locationRequest!!.fastestInterval = 60000
        locationRequest!!.maxWaitTime = 600000
        locationRequest!!.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY

        val builder = LocationSettingsRequest.Builder()
        builder.setAlwaysShow(true)
        builder.addLocationRequest(locationRequest!!)

        val settingsClient = LocationServices.getSettingsClient(this)
        val task = settingsClient.checkLocationSettings(builder.build())
        task.addOnSuccessListener(this, object : OnSuccessListener<LocationSettingsResponse> {
            override fun onSuccess(response: LocationSettingsResponse?) {
                requestLocationUpdates()
            }
        })
        task.addOnFailureListener(this, object : OnFailureListener {
            override fun onFailure(e: Exception) {
                if (e is ResolvableApiException) {
                    try {
                        e.startResolutionForResult(this@MapsActivity, LOCATION_ENABLED_REQUEST_CODE)
                    } catch (sendEx: IntentSender.SendIntentException) { sendEx.printStackTrace() }
                }
            }
        })
    }

    private fun requestLocationUpdates() {
        // Makes the callback and registers it only when fine location is granted; otherwise it
        // asks for the permission, and onRequestPermissionsResult calls back here once it is
        // granted. Each call makes a new callback object.
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permission == PackageManager.PERMISSION_GRANTED) {
            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult?) {
                    val location = locationResult!!.lastLocation
                    if (location != null) {
                        // The first fix after onCreate blanked the coordinates moves the camera to
                        // the user. Later fixes only update the stored coordinates.
                        if (EstateManager.latitude.isEmpty()) {
                            EstateManager.latitude = location.latitude.toString()
                            EstateManager.longitude = location.longitude.toString()
                            // Zoom 16 is street level. A map opened on a handed-on estate stays on it.
                            if (!intent.hasExtra(Constants.EXTRAS_ESTATE)) {
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), CAMERA_ZOOM))
                            }
                        }
                        else {
                            EstateManager.latitude = location.latitude.toString()
                            EstateManager.longitude = location.longitude.toString()
                        }
                    }
                }
            }
            locationClient?.requestLocationUpdates(locationRequest, locationCallback, null)
        }
        else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
        }
    }

    private fun enableMyLocation() {
        // With permission, turns on the map's my-location layer and moves its button. The button
        // is found by its tag in the map fragment's view and given the toolbar's layout params, so
        // it takes the toolbar's position, and then the start margin is applied.
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permission == PackageManager.PERMISSION_GRANTED) {
            map.isMyLocationEnabled = true
            // Set current location position
            val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            val mapView = mapFragment.view
            if (mapView != null) {
                myLocationButton = mapView.findViewWithTag("GoogleMapMyLocationButton")
                val toolbar = mapView.findViewWithTag<View>("GoogleMapToolbar")
                myLocationButton.layoutParams = toolbar.layoutParams
                setMyLocationBottomMargin(MY_LOCATION_START)
            }
        }
    }

    private fun setMyLocationBottomMargin(margin: Float) {
        // Without the location permission enableMyLocation never looked the button up.
        if (!::myLocationButton.isInitialized) {
            return
        }
        // These are RelativeLayout params, copied from the toolbar in enableMyLocation.
        val params = myLocationButton.layoutParams as RelativeLayout.LayoutParams
        val scale = resources.displayMetrics.density
        // Converts dp to pixels with rounding: 30 dp at density 2.0 gives 30 × 2 + 0.5 = 60.5,
        // truncated to 60 px, and 180 dp at 3.0 gives 540 px.
        val bottomMargin = (margin * scale + 0.5f).toInt()
        params.bottomMargin = bottomMargin
        myLocationButton.layoutParams = params
    }

    private fun removeCurrentMarker() {
        // Does nothing when no point is placed; otherwise it removes the marker, hides the panel
        // and lowers the button.
        if (setMarker != null) {
            setMarker!!.remove()
            setMarker = null
            locationSetLayout.visibility = View.GONE
            setMyLocationBottomMargin(MY_LOCATION_START)
        }
    }


    /**
     * Search
     */
    private fun searchEstate(title: String) {
        // Empty text sends nothing and leaves the old suggestions in place.
        if (title.isEmpty()) {
            return
        }

        val url = Constants.SERVER_URL + "GetRealEstatesForSearch"

        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("TITLE", title)
            jsonRequest.put("PAGE_SIZE", Constants.LIST_PAGE_SIZE)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                // The list is rebuilt from the reply so its order matches the new cursor rows.
                searchEstates.clear()
                // Parse result
                for (i in 0 until result.length()) {
                    try {
                        val jsonObject = result.getJSONObject(i)
                        val id = jsonObject.getString("Id")
                        val textTitle = jsonObject.getString("Title")
                        searchEstates.add(Pair(id, textTitle))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                // A row's _ID is its index in searchEstates, and the title column supplies the
                // suggestion text.
                val mc = MatrixCursor(arrayOf(BaseColumns._ID, SEARCH_COLUMN_NAME))
                for (i in searchEstates.indices) {
                    val second = searchEstates[i].second
                    mc.addRow(arrayOf(i, second))
                }
                // changeCursor also closes the cursor it replaces.
                searchAdapter.changeCursor(mc)
            }

            override fun onError(error: String) {
                searchAdapter.changeCursor(null)
            }
        })
    }


    /**
     * Permission
     */
    private fun isPermissionGranted(grantPermissions: Array<out String>, grantResults: IntArray, permission: String): Boolean {
        // Looks the permission up in the parallel arrays. A missing entry, for example an empty
        // result from an interrupted request, counts as not granted.
        for (i in grantPermissions.indices) {
            if (permission == grantPermissions[i]) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED
            }
        }
        return false
    }

    /**
     * Address result
     */
    private inner class AddressResultReceiver(handler: Handler) : ResultReceiver(handler) {
        /**
         * Puts whatever string the service stored under RESULT_DATA_KEY into the panel's address
         * line and swaps the spinner for the text; resultCode is not read.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            val address = resultData.getString(Constants.RESULT_DATA_KEY)
            locationAddressTextView.text = address
            addressProgressBar.visibility = View.GONE
            locationAddressTextView.visibility = View.VISIBLE
        }

    }
}
