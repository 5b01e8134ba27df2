/*
 * Exercises the estate search form opened from the map's drawer: region spinners that depend on
 * each other, price choices with a from and to range, a radius around the device's position, and
 * keeping the chosen region when the form is recreated. Each selection is followed by a short
 * settle so dependent spinners have refreshed before they are read. Each search is expected to
 * close the form and open the result list, whose estate ids are compared in order.
 */
package com.example.mapber

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.example.mapber.controllers.EstateActivity
import com.example.mapber.controllers.SearchEstateActivity
import com.example.mapber.server.AppDriver
import com.example.mapber.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceSpinner::class])
class SearchEstateTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = AppDriver.startServer()
        // Granted before any screen starts in these tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() = server.stop()

    private fun Activity.spinner(id: Int) = findViewById<Spinner>(id)

    private fun Activity.choose(id: Int, position: Int) {
        spinner(id).setSelection(position)
        // Lets the selection listener and any loading it starts finish before dependent views are
        // read.
        AppDriver.settle(200)
    }

    /**
     * Lists every entry's text, the leading All included.
     */
    private fun entries(s: Spinner) = (0 until s.count).map { s.getItemAtPosition(it).toString() }

    private fun search(form: Activity): EstateActivity {
        form.findViewById<View>(R.id.search_button).performClick()
        assertTrue(form.isFinishing)
        // Settles after opening so the list has its results.
        return AppDriver.next<EstateActivity>(form).also { AppDriver.settle() }
    }

    @Test
    fun searchFormCascadesRegionsAndOpensTheMatchingEstates() {
        val maps = AppDriver.launchToMap()
        AppDriver.openDrawerItem(maps, R.id.nav_search_estate)
        val form = AppDriver.next<SearchEstateActivity>(maps)
        // The label is the sign that the form has loaded; the assertion below fails plainly if it
        // never changes.
        AppDriver.idleUntil { form.findViewById<TextView>(R.id.price_text_view).text == "Price (VND)" }
        assertEquals("Price (VND)", form.findViewById<TextView>(R.id.price_text_view).text)

        // Position 0 is All, so 1 is the first country.
        form.choose(R.id.country_spinner, 1)
        assertEquals(listOf("All", "Ha Noi", "Ho Chi Minh"), entries(form.spinner(R.id.city_spinner)))
        form.choose(R.id.city_spinner, 2)
        assertEquals(listOf("All", "District 1", "District 3"), entries(form.spinner(R.id.district_spinner)))
        // District 3 in Ho Chi Minh.
        form.choose(R.id.district_spinner, 2)
        // The price range fields stay hidden until price choice 2 is made.
        assertFalse(form.findViewById<View>(R.id.price_from_layout).isShown)
        form.choose(R.id.price_spinner, 2)
        assertTrue(form.findViewById<View>(R.id.price_from_layout).isShown)
        form.findViewById<EditText>(R.id.price_from_edit_text).setText("1000000000")   // 250 Million VND/m² × 200 m² is in; 35 Million VND/month is not

        val list = search(form)
        assertEquals(listOf("9"), ids(list))
        // The matching estate's title is expected in the list.
        assertTrue(AppDriver.screenText(list).contains("Đất Quận 3 chưa có vị trí"))
    }

    @Test
    fun priceChoicesAndCountryAllNarrowTheSearch() {
        val maps = AppDriver.launchToMap()
        AppDriver.openDrawerItem(maps, R.id.nav_search_estate)
        val form = AppDriver.next<SearchEstateActivity>(maps)
        AppDriver.settle()
        form.choose(R.id.country_spinner, 1)
        form.choose(R.id.city_spinner, 1)
        form.choose(R.id.country_spinner, 0)   // "All" again empties the cascade
        assertEquals(listOf("All"), entries(form.spinner(R.id.city_spinner)))
        assertEquals(listOf("All"), entries(form.spinner(R.id.district_spinner)))

        form.choose(R.id.price_spinner, 2)
        val from = form.findViewById<EditText>(R.id.price_from_edit_text)
        from.setText("1000")
        // Typed digits are expected to be grouped by thousands.
        assertEquals("1,000", from.text.toString())
        form.choose(R.id.price_spinner, 0)
        form.choose(R.id.price_spinner, 2)   // shown again, the range starts empty
        assertEquals("", from.text.toString())
        from.setText("1000000000")
        form.findViewById<EditText>(R.id.price_to_edit_text).setText("15000000000")
        val list = search(form)
        assertEquals(listOf("6", "5", "1"), ids(list))   // 9.2, 6.8 and 12.5 Billion VND

        // The list's search button reopens the form for a new search.
        list.findViewById<View>(R.id.fab_search).performClick()
        val again = AppDriver.next<SearchEstateActivity>(list)
        AppDriver.settle()
        again.choose(R.id.price_spinner, 1)   // contact for price
        assertEquals(listOf("3"), ids(search(again)))
    }

    @Test
    fun radiusCountsFromTheDevicePosition() {
        val app = RuntimeEnvironment.getApplication()
        val maps = AppDriver.launchToMap()
        // The fix carries a current time.
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 10.7735; longitude = 106.7005; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here)
        // Waits until the position reaches EstateManager before opening the form, so the radius
        // counts from it.
        assertTrue(AppDriver.idleUntil { EstateManager.latitude.isNotEmpty() })
        AppDriver.openDrawerItem(maps, R.id.nav_search_estate)
        val form = AppDriver.next<SearchEstateActivity>(maps)
        AppDriver.settle()
        form.findViewById<EditText>(R.id.search_radius_edit_text).setText("1")   // km
        // Estates 8 and 6 lie within 1 km of the position, in this order.
        assertEquals(listOf("8", "6"), ids(search(form)))
    }

    @Test
    fun rotatedFormKeepsItsRegion() {
        val maps = AppDriver.launchToMap()
        AppDriver.openDrawerItem(maps, R.id.nav_search_estate)
        // A controller is needed so the form can be recreated as on rotation.
        val form = AppDriver.nextController<SearchEstateActivity>(maps)
        AppDriver.settle()
        form.get().choose(R.id.country_spinner, 1)
        form.get().choose(R.id.city_spinner, 2)
        form.recreate()
        AppDriver.settle()
        // After recreation the city list still holds the cities of country 1.
        assertEquals(listOf("All", "Ha Noi", "Ho Chi Minh"), entries(form.get().spinner(R.id.city_spinner)))
    }
}
