/*
 * Drives the map screen against a stub server: markers around the device, camera moves and
 * reloads, the type and trade filter, map types, the city tree, title search, and placing a point
 * to save a new estate. FoundAddresses replaces Geocoder.getFromLocation, so the address lookup
 * service answers with whatever a test puts in found. start launches the map with or without the
 * location permission; report feeds fixes two minutes apart. Every test starts its own server, and
 * tearDown stops it and removes EstateManager's observers.
 */
package com.example.mapber

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.example.mapber.controllers.EstateDetailActivity
import com.example.mapber.controllers.MapsActivity
import com.example.mapber.controllers.SaveEstateActivity
import com.example.mapber.server.AppDriver
import com.example.mapber.server.StubServer
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/** The device's geocoder: Robolectric's own answers per Geocoder instance, and the service makes its own. */
@Implements(Geocoder::class)
class FoundAddresses {
    /**
     * Lives on the companion, so the value a test sets is seen by the geocoder that the service
     * creates itself; it must be set before the service runs.
     */
    companion object { var found = listOf<Address>() }
    /**
     * The coordinates are ignored; take(maxResults) caps the list, so maxResults 1 with one
     * address returns it, and an empty found returns an empty list.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = found.take(maxResults)
}

/**
 * The Config registers FoundAddresses for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FoundAddresses::class])
class MapTest {
    private lateinit var server: StubServer
    /**
     * Read each time rather than stored.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // EstateManager outlives the activity, so observers registered by this test's screens are
        // removed before the next test.
        EstateManager.deleteObservers()
        server.stop()
    }

    /**
     * Starts at construction and only grows, so each reported fix is newer than the one before.
     */
    private var fixTime = System.currentTimeMillis()

    /** The device reports a fix, two minutes after the last (the app takes at most one a minute). */
    private fun report(lat: Double, lng: Double) {
        // Two minutes per fix: the first report is at start plus 120000 ms, the second at plus
        // 240000 ms.
        fixTime += 120_000
        // elapsedRealtimeNanos is set from the same milliseconds times 1000000, so for example
        // 120000 ms becomes 1.2e11 ns.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = fixTime; elapsedRealtimeNanos = fixTime * 1_000_000 })
    }

    /** The map screen, its map showing the estates around the device's fix in Hoan Kiem. */
    private fun start(grant: Boolean = true): Pair<MapsActivity, GoogleMap> {
        server = AppDriver.startServer()
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val maps = AppDriver.launchToMap()
        val map = AppDriver.map(maps)
        // Without the permission, no fix is reported and no markers are waited for.
        if (grant) {
            report(21.0341, 105.8530)
            AppDriver.idleUntil { map.markers.isNotEmpty() }
        }
        return maps to map
    }

    /**
     * A set of tags; the point placed by a long press shows up as null.
     */
    private fun tags(map: GoogleMap) = map.markers.map { it.tag }.toSet()

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** Taps the shown text [text] (a name or a count of the city tree). */
    private fun tap(a: Activity, text: String) {
        // Matches only a shown TextView whose whole text equals the given text, so " (3)" hits a
        // count and not a name.
        fun find(v: View): View? = if (v is TextView && v.isShown && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        checkNotNull(find(a.window.decorView)) { "\"$text\" is not on the screen" }.performClick()
    }

    private fun estate(id: String) = server.table("estates").first { it.getString("Id") == id }

    @Test
    fun markersAroundTheDeviceOpenTheirDetail() {
        val (maps, map) = start()
        // The camera is centred on the first fix.
        assertEquals(LatLng(21.0341, 105.8530), map.cameraPosition.target)
        // Hoan Kiem and Ba Dinh are within the radius; Ho Chi Minh City and Bangkok are not, nor estate 9 (no position).
        assertEquals(setOf("1", "2", "3", "4", "5"), tags(map))
        // The stored count is read before the tap so the increase can be checked afterwards.
        val views = estate("1").getString("ViewTimes").toInt()

        assertTrue(map.performMarkerClick(map.markers.first { it.tag == "1" }))
        val detail = AppDriver.next<Activity>(maps)
        assertEquals("1", detail.intent.getStringExtra("extras_estate_id"))
        assertTrue(AppDriver.idleUntil { AppDriver.screenText(detail).contains("Nhà phố Hoàn Kiếm 4 tầng") })
        // Opening the detail adds exactly one view.
        assertEquals(views + 1, estate("1").getString("ViewTimes").toInt())
    }

    @Test
    fun locationMovesTheCameraOnceAndOnlyMovesOverOneKmReload() {
        val (maps, map) = start(grant = false)
        // No permission yet: the app asks for it and nothing is loaded around (0, 0).
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(maps).lastRequestedPermission.requestedPermissions[0])
        assertTrue(map.markers.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Hands the grant to the activity as the system would after the request.
        maps.onRequestPermissionsResult(2, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        report(21.0341, 105.8530)
        assertTrue(AppDriver.idleUntil { tags(map) == setOf("1", "2", "3", "4", "5") })
        // The first fix moves the camera to zoom 16.
        assertEquals(16f, map.cameraPosition.zoom)

        // A later fix far away leaves the camera where it is.
        report(10.7735, 106.7005)
        AppDriver.settle(300)
        // EstateManager takes the far fix even though the camera stays put.
        assertEquals("10.7735", EstateManager.latitude)
        assertEquals(LatLng(21.0341, 105.8530), map.cameraPosition.target)

        // 0.9 km: no reload (the same markers stay); Ho Chi Minh City: its estates.
        val shown = map.markers
        // 21.0422 − 21.0341 = 0.0081° of latitude, about 0.9 km at about 111 km per degree, which
        // stays under the one-kilometre reload threshold.
        map.animateCamera(CameraUpdateFactory.newLatLng(LatLng(21.0422, 105.8530)))
        AppDriver.settle(300)
        assertEquals(shown, map.markers)   // Marker has no equals: the same objects
        map.animateCamera(CameraUpdateFactory.newLatLng(LatLng(10.7735, 106.7005)))
        // A move of hundreds of kilometres reloads the markers for the new place.
        assertTrue(AppDriver.idleUntil { tags(map) == setOf("6", "7", "8") })
        // A load that fails clears the map.
        server.stop()
        map.animateCamera(CameraUpdateFactory.newLatLng(LatLng(21.0341, 105.8530)))
        assertTrue(AppDriver.idleUntil { map.markers.isEmpty() })
    }

    @Test
    fun filterReloadsWithTheTickedTypesAndTrades() {
        val (maps, map) = start()
        map.animateCamera(CameraUpdateFactory.newLatLng(LatLng(10.7735, 106.7005)))
        AppDriver.idleUntil { tags(map) == setOf("6", "7", "8") }
        val types = maps.findViewById<LinearLayout>(R.id.estate_type_layout)
        val trades = maps.findViewById<LinearLayout>(R.id.trade_method_layout)
        fun untick(layout: LinearLayout, name: String) {
            (0 until layout.childCount).map { layout.getChildAt(it) as CheckBox }.first { it.text == name }.isChecked = false
        }

        // Closing without a change keeps the markers.
        click(maps, R.id.filter_button)
        val shown = map.markers
        click(maps, R.id.close_filter_image_view)
        AppDriver.settle(300)
        assertEquals(shown, map.markers)

        click(maps, R.id.filter_button)
        untick(types, "House")
        click(maps, R.id.close_filter_image_view)
        // Unticking House drops estate 7.
        assertTrue(AppDriver.idleUntil { tags(map) == setOf("6", "8") })   // 7 is a house
        click(maps, R.id.filter_button)
        untick(trades, "For sale")
        click(maps, R.id.close_filter_image_view)
        assertTrue(AppDriver.idleUntil { tags(map) == setOf("8") })   // 6 is for sale

        // No trade ticked: the map is cleared at once, with no request.
        click(maps, R.id.filter_button)
        untick(trades, "For rent")
        click(maps, R.id.close_filter_image_view)
        assertTrue(map.markers.isEmpty())
        // The progress bar stays hidden because no request was made.
        assertFalse(maps.findViewById<View>(R.id.progress_bar).isShown)
    }

    @Test
    fun mapTypePickChangesTheMapAndMovesTheHighlight() {
        val (maps, map) = start()
        click(maps, R.id.map_type_button)
        val satellite = maps.findViewById<View>(R.id.map_type_satellite_image_view)
        val satelliteText = maps.findViewById<TextView>(R.id.map_type_satellite_text_view)
        val terrain = maps.findViewById<View>(R.id.map_type_terrain_image_view)
        val plain = satelliteText.currentTextColor
        val primary = maps.getColor(R.color.colorPrimary)

        satellite.performClick()
        // 2 and 3 are GoogleMap's satellite and terrain map types.
        assertEquals(2, map.mapType)   // satellite
        assertTrue(satellite.background != null && satelliteText.currentTextColor == primary)
        terrain.performClick()
        assertEquals(3, map.mapType)   // terrain
        assertTrue(terrain.background != null)
        // Picking terrain clears the satellite highlight and restores its plain text colour.
        assertTrue(satellite.background == null && satelliteText.currentTextColor == plain)
        click(maps, R.id.close_map_type_image_view)
        assertFalse(maps.findViewById<View>(R.id.map_type_layout).isShown)
    }

    @Test
    fun cityTreeCountsOpenTheListFilteredToThatCityOrDistrict() {
        val (maps, map) = start()
        click(maps, R.id.city_filter_button)
        // The country spinner starts on Vietnam; its cities come with the estates counted in each.
        assertTrue(AppDriver.idleUntil { AppDriver.screenText(maps).contains("Ha Noi\n (5)\nHo Chi Minh\n (4)") })
        tap(maps, "Ha Noi")
        // Tapping a city opens its districts and their counts.
        assertTrue(AppDriver.screenText(maps).contains("Ba Dinh\n (2)\nHoan Kiem\n (3)"))

        // The tap on Hoan Kiem's count closes the tree and opens the list for that district.
        tap(maps, " (3)")
        assertFalse(maps.findViewById<View>(R.id.city_filter_layout).isShown)
        val list = AppDriver.next<Activity>(maps)
        assertTrue(AppDriver.idleUntil { AppDriver.screenText(list).contains("Căn hộ Hàng Bài đã bán") })
        val text = AppDriver.screenText(list)
        assertTrue(text.contains("Nhà phố Hoàn Kiếm 4 tầng") && text.contains("Văn phòng Tràng Tiền 80 m²"))
        // An estate from Ba Dinh is left out of the Hoan Kiem list.
        assertFalse(text.contains("Căn hộ Ba Đình 2 phòng ngủ"))
        // The map follows the same query.
        assertTrue(AppDriver.idleUntil { tags(map) == setOf("1", "4", "5") })

        // Another country replaces the tree; a city count opens that city's estates.
        click(maps, R.id.city_filter_button)
        // Selection 1 switches to the second country, whose cities replace the whole tree.
        maps.findViewById<Spinner>(R.id.country_spinner).setSelection(1)
        assertTrue(AppDriver.idleUntil { AppDriver.screenText(maps).contains("Bangkok\n (1)\nChiang Mai\n (0)") })
        assertFalse(AppDriver.screenText(maps).contains("Ha Noi"))
        // The first shown " (1)" is the Bangkok count, since it comes before Chiang Mai's " (0)".
        tap(maps, " (1)")
        val bangkok = AppDriver.next<Activity>(maps)
        assertTrue(AppDriver.idleUntil { AppDriver.screenText(bangkok).contains("Condo Pathum Wan") })
        // The query stored for the lists names the tapped city's id.
        assertEquals("""{"CAT_CITY_ID":"3"}""", EstateManager.searchQuery)
    }

    @Test
    fun titleSearchSuggestsMatchingTitlesAndOpensThePick() {
        val (maps, _) = start()
        val search = maps.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        fun titles(): List<String> {
            // A missing cursor counts as no suggestions; titles are read from the cursor's "Title"
            // column.
            val c = search.suggestionsAdapter.cursor ?: return emptyList()
            return (0 until c.count).map { c.moveToPosition(it); c.getString(c.getColumnIndexOrThrow("Title")) }
        }

        search.setQuery("Căn hộ", false)
        assertTrue(AppDriver.idleUntil { titles().size == 3 })
        assertTrue(titles().containsAll(listOf("Căn hộ Ba Đình 2 phòng ngủ", "Căn hộ Hàng Bài đã bán", "Căn hộ cao cấp Quận 1")))
        val picked = titles()[1]
        val box = search.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text)
        // Picks the second suggestion; its detail must show the title read at index 1.
        box.onItemClickListener.onItemClick(null, null, 1, 1)
        val detail = AppDriver.next<EstateDetailActivity>(maps)
        assertTrue(AppDriver.idleUntil { AppDriver.screenText(detail).contains(picked) })

        search.setQuery("no such estate", false)
        assertTrue(AppDriver.idleUntil { titles().isEmpty() })
    }

    @Test
    fun placeAPointAndSaveAnEstateThere() {
        val (maps, map) = start()
        assertTrue(AppDriver.signIn(maps, "demo", "demo123"))
        val point = LatLng(21.03, 105.85)
        map.performLongClick(point)
        // The placed point is an untagged marker at the pressed position.
        assertTrue(map.markers.any { it.position == point && it.tag == null })
        assertTrue(maps.findViewById<View>(R.id.location_set_layout).isShown)
        assertTrue(maps.findViewById<View>(R.id.get_address_progress_bar).isShown)

        // The address lookup runs as its host runs it and answers through the receiver.
        val address = "12 Trang Tien, Hoan Kiem, Ha Noi, Vietnam"
        FoundAddresses.found = listOf(Address(Locale.US).apply { setAddressLine(0, address) })
        // The long press started the address lookup service; the test takes that intent and runs
        // the service by hand below.
        val lookup = shadowOf(app).nextStartedService
        Robolectric.buildIntentService(FetchAddressIntentService::class.java, lookup).create().handleIntent()
        assertTrue(AppDriver.idleUntil { maps.findViewById<TextView>(R.id.location_address_text_view).isShown })
        assertTrue(AppDriver.screenText(maps).contains(address))
        assertFalse(maps.findViewById<View>(R.id.get_address_progress_bar).isShown)

        click(maps, R.id.direct_button)
        val direct = shadowOf(maps).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, direct.action)
        // The directions intent targets the placed point, not an estate.
        assertEquals("21.03,105.85", direct.data!!.getQueryParameter("destination"))
        click(maps, R.id.share_button)
        // The share text is read from the Intent wrapped inside the chooser.
        val share = shadowOf(maps).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http://203.0.113.10:511/RealEstatesShare.aspx?lat=21.03&lng=105.85"))

        // Save: the new-estate form comes with the address; once saved, the map shows the new estate.
        click(maps, R.id.save_button)
        val form = AppDriver.next<SaveEstateActivity>(maps)
        assertEquals(address, form.findViewById<EditText>(R.id.address_edit_text).text.toString())
        form.findViewById<EditText>(R.id.title_edit_text).setText("Nhà mới Tràng Tiền")
        click(form, R.id.fab_save)
        assertTrue(AppDriver.idleUntil { form.isFinishing })
        val saved = server.table("estates").last()
        // The saved row holds the typed title, the point's coordinates, the member id 1 and the
        // district id 2.
        assertEquals(listOf("Nhà mới Tràng Tiền", "21.03", "105.85", "1", "2"),
            listOf("Title", "Latitude", "Longitude", "UsrMemberId", "CatDistrictId").map { saved.getString(it) })
        // Passes the form's result back to the map screen as the system would on finishing.
        shadowOf(maps).receiveResult(form.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        assertFalse(maps.findViewById<View>(R.id.location_set_layout).isShown)
        assertTrue(AppDriver.idleUntil { map.markers.any { it.tag == saved.getString("Id") } })
        // Saving removes the untagged marker of the placed point.
        assertTrue(map.markers.none { it.tag == null })

        // Where no address is found the lookup still answers, and nothing of the earlier point is carried over.
        map.performLongClick(LatLng(21.04, 105.86))
        FoundAddresses.found = emptyList()
        Robolectric.buildIntentService(FetchAddressIntentService::class.java, shadowOf(app).nextStartedService).create().handleIntent()
        // An empty result still hides the progress bar.
        assertTrue(AppDriver.idleUntil { !maps.findViewById<View>(R.id.get_address_progress_bar).isShown })
        click(maps, R.id.save_button)
        // The new form starts with an empty address, not the one from the earlier point.
        assertEquals("", AppDriver.next<SaveEstateActivity>(maps).findViewById<EditText>(R.id.address_edit_text).text.toString())
    }

    @Test
    fun longPressNeedsASignedInMemberAndATapClearsThePoint() {
        // No location permission here: the user pans to Hoan Kiem.
        val (maps, map) = start(grant = false)
        // Drops the intent of the permission request, so the checks below see only what the long
        // press starts.
        shadowOf(maps).clearNextStartedActivities()   // the permission request
        map.animateCamera(CameraUpdateFactory.newLatLng(LatLng(21.0341, 105.8530)))
        AppDriver.idleUntil { map.markers.size == 5 }
        val panel = maps.findViewById<View>(R.id.location_set_layout)

        map.performLongClick(LatLng(21.03, 105.85))
        // When signed out, a long press adds no marker, shows no panel and starts no lookup.
        assertEquals(5, map.markers.size)
        assertFalse(panel.isShown)
        assertNull(shadowOf(app).nextStartedService)

        assertTrue(AppDriver.signIn(maps, "demo", "demo123"))
        // A tap on an estate marker while a point is placed clears the point and opens nothing.
        map.performLongClick(LatLng(21.03, 105.85))
        // Signed in, the long press adds its untagged marker as the sixth.
        assertTrue(panel.isShown && map.markers.size == 6)
        map.performMarkerClick(map.markers.first { it.tag == "1" })
        assertFalse(panel.isShown)
        assertEquals(5, map.markers.size)
        // The marker tap only cleared the point; it opened no detail.
        assertNull(shadowOf(maps).nextStartedActivity)
        // A point far off moves the map there: its reload keeps the placed point until a tap on the map clears it.
        map.performLongClick(LatLng(10.78, 106.70))
        // The reload around the far point keeps its untagged marker among estates 6, 7 and 8.
        assertTrue(AppDriver.idleUntil { tags(map) == setOf("6", "7", "8", null) })
        assertTrue(panel.isShown)
        // A plain tap on the map clears the placed point and its panel.
        map.performClick(LatLng(10.79, 106.71))
        assertFalse(panel.isShown)
        assertTrue(map.markers.none { it.tag == null })
    }
}
