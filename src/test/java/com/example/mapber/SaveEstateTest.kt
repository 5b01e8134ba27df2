/*
 * Drives the estate save screen end to end under Robolectric against a StubServer: a new estate
 * started from a long click on the map, edits of seeded estates, and the checks on picked photos
 * and videos. Picked files come from the Picks provider, which reports a name and size read from
 * the URI itself, while each file's bytes are registered on the shadow content resolver. Results
 * are checked by reading the server's estates table after the save screen finishes, and the upload
 * prompt is answered through the latest dialog.
 */
package com.example.mapber

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.mapber.controllers.EstateDetailActivity
import com.example.mapber.controllers.PhotoFragment
import com.example.mapber.controllers.SaveEstateActivity
import com.example.mapber.controllers.VideoFragment
import com.example.mapber.server.AppDriver
import com.example.mapber.server.StubServer
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** A gallery that the pickers answer from: content://picks/<name>?size=<bytes>. */
class Picks : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, uri.getQueryParameter("size"))) }
    /**
     * Type lookup and the write operations do nothing; the pickers only query.
     */
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceSpinner::class])
class SaveEstateTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = AppDriver.startServer()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.setupContentProvider(Picks::class.java, "picks")
    }

    @After
    fun tearDown() = server.stop()

    /** Opens the screen [from] started while the server holds its answers: on a device the first frame comes before them. */
    private fun <T : Activity> openHeld(from: Activity): T {
        // Reads the server's private db field by reflection and holds its monitor while the next
        // screen is created, so only server code that synchronizes on that same object waits until
        // the screen is up.
        val store = StubServer::class.java.getDeclaredField("db").apply { isAccessible = true }.get(server)
        return synchronized(store) { AppDriver.next(from) }
    }

    /**
     * Each call launches a fresh map and fails the test if the demo sign-in does not succeed.
     */
    private fun signedInMap() = AppDriver.launchToMap().also { assertTrue(AppDriver.signIn(it, "demo", "demo123")) }

    private fun edit(estateId: String): SaveEstateActivity {
        val my = openList(signedInMap(), R.id.nav_my_estates)
        val rv = my.findViewById<RecyclerView>(R.id.recycler_view)
        // The row is found by its index in the list's ids; an id that is not listed gives -1 and
        // the lookup below fails.
        rv.scrollToPosition(ids(my).indexOf(estateId))
        // Lets the scroll lay out, since findViewHolderForAdapterPosition returns null for a
        // position that has no bound view.
        AppDriver.settle(100)
        rv.findViewHolderForAdapterPosition(ids(my).indexOf(estateId))!!.itemView.findViewById<View>(R.id.edit_button).performClick()
        // The form opens while the server is held, then settles so the loaded estate can fill it.
        return openHeld<SaveEstateActivity>(my).also { AppDriver.settle() }
    }

    private fun Activity.selected(id: Int) = findViewById<Spinner>(id).selectedItem.toString()

    /**
     * The tests use tab 1 for photos and tab 2 for videos.
     */
    private fun tab(save: Activity, i: Int) = save.findViewById<TabLayout>(R.id.save_estate_tab_layout).getTabAt(i)!!.select()

    private fun pick(save: Activity, name: String, size: Long = 9) {
        val uri = Uri.parse("content://picks/$name?size=$size")
        // The bytes must be registered before the screen reads the URI.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { "bytes of $name".byteInputStream() }
        save.findViewById<View>(R.id.fab_add_photo).performClick()
        // Answers the picker the click started with the chosen URI, as a user's choice would; if
        // nothing was started, reading the intent fails. The default size of 9 bytes is above zero
        // and below 10 MB, so it passes both size checks.
        shadowOf(save).receiveResult(shadowOf(save).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun saveAndWait(save: Activity) {
        save.findViewById<View>(R.id.fab_save).performClick()
        // idleUntil yields false if the screen never finishes, which fails the test.
        assertTrue(AppDriver.idleUntil { save.isFinishing })
    }

    /**
     * Counts the grid items of the first attached fragment of the given type; requireView throws
     * if that fragment has no view yet.
     */
    private fun grid(activity: FragmentActivity, type: Class<*>) =
        activity.supportFragmentManager.fragments.first { type.isInstance(it) }.requireView().findViewById<GridView>(R.id.grid_view).adapter.count

    @Test
    fun newEstateFromTheMapIsSavedWithItsFilesAndShows() {
        val maps = signedInMap()
        val map = AppDriver.map(maps)
        // A long click on the map starts the new estate at these coordinates.
        map.performLongClick(LatLng(21.0300, 105.8500))
        AppDriver.settle(200)
        // The device's geocoder stands in here: the address lookup the map started answers.
        shadowOf(maps).nextStartedService.getParcelableExtra<ResultReceiver>(Constants.RECEIVER)!!
            .send(0, Bundle().apply { putString(Constants.RESULT_DATA_KEY, "12 Hang Bai, Hoan Kiem, Ha Noi, Vietnam") })
        AppDriver.settle(200)
        maps.findViewById<View>(R.id.save_button).performClick()
        val save = AppDriver.next<SaveEstateActivity>(maps)
        AppDriver.settle()
        assertEquals("12 Hang Bai, Hoan Kiem, Ha Noi, Vietnam", save.findViewById<EditText>(R.id.address_edit_text).text.toString())
        // The spinners are expected to match the address's last three parts, read from the end.
        assertEquals(listOf("Vietnam", "Ha Noi", "Hoan Kiem"), listOf(R.id.country_spinner, R.id.city_spinner, R.id.district_spinner).map { save.selected(it) })

        save.findViewById<EditText>(R.id.title_edit_text).setText("Flat on Hang Bai")
        tab(save, 1)
        pick(save, "front.jpg")
        tab(save, 2)
        pick(save, "tour.mp4")
        save.findViewById<View>(R.id.fab_save).performClick()   // on mobile data it asks first
        AppDriver.settle(200)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppDriver.idleUntil { save.isFinishing })
        // single() fails if no estate, or more than one, has this title.
        val estate = server.table("estates").single { it.getString("Title") == "Flat on Hang Bai" }
        val id = estate.getString("Id")
        // The coordinates come back without the trailing zeros of the clicked 21.0300 and
        // 105.8500.
        assertEquals(listOf("1", "1", "2", "21.03", "105.85"), listOf("UsrMemberId", "CatCityId", "CatDistrictId", "Latitude", "Longitude").map { estate.getString(it) })
        assertEquals(1, estate.getJSONArray("Images").length())
        assertEquals(1, estate.getJSONArray("Videos").length())

        // Hands the save screen's result code to the map by hand; the map is then expected to show
        // a marker tagged with the new id.
        shadowOf(maps).receiveResult(save.intent, shadowOf(save).resultCode, null)
        assertTrue(AppDriver.idleUntil { map.markers.any { it.tag == id } })
        val my = openList(maps, R.id.nav_my_estates)
        // The new estate is expected at the top of My estates.
        assertEquals(id, ids(my).first())
        // findViewById returns the first title in the list, which is the new estate's.
        my.findViewById<View>(R.id.estate_title_text_view).performClick()
        val detail = openHeld<EstateDetailActivity>(my)
        // Waits for the photos to load; the result is ignored because the assertions below check
        // the counts.
        AppDriver.idleUntil { grid(detail, PhotoFragment::class.java) > 0 }
        assertEquals(1, grid(detail, PhotoFragment::class.java))
        assertEquals(1, grid(detail, VideoFragment::class.java))
    }

    @Test
    fun editLoadsTheEstateAndSavesTheChange() {
        val save = edit("1")   // Sale, Ha Noi, Hoan Kiem: 12.5 billion VND
        assertEquals(listOf("For sale", "Ha Noi", "Hoan Kiem", "Billion VND"),
            listOf(R.id.trade_spinner, R.id.city_spinner, R.id.district_spinner, R.id.price_unit_spinner).map { save.selected(it) })
        assertEquals("12.5", save.findViewById<EditText>(R.id.price_edit_text).text.toString())
        val title = save.findViewById<EditText>(R.id.title_edit_text)
        // An empty title must block the save, set the field error and keep the screen open.
        title.setText("")
        save.findViewById<View>(R.id.fab_save).performClick()
        assertEquals("Required", title.error)
        assertFalse(save.isFinishing)

        title.setText("Town house, new roof")
        saveAndWait(save)
        val estate = server.table("estates").single { it.getString("Id") == "1" }
        // Only the title was changed; district, price and unit are expected unchanged, so the form
        // sends back what it loaded.
        assertEquals(listOf("Town house, new roof", "2", "12.5", "1"), listOf("Title", "CatDistrictId", "Price", "CatUnitDetailId").map { estate.getString(it) })
    }

    @Test
    fun picksAreLimitedAndMobileDataAsksBeforeTheUpload() {
        val save = edit("4")   // for rent, one photo
        val units = save.findViewById<Spinner>(R.id.price_unit_spinner)
        // The rent unit list, shown because estate 4 is for rent.
        assertEquals(listOf("Contact", "Million VND/month", "USD/month"), (0 until units.count).map { units.getItemAtPosition(it).toString() })
        // Switching the trade to position 0 swaps in the sale units; the Wi-Fi save at the end
        // expects exchange 1 with an empty price from this change.
        save.findViewById<Spinner>(R.id.trade_spinner).setSelection(0)
        AppDriver.settle(200)
        assertEquals(listOf("Contact", "Billion VND", "Million VND/m²"), (0 until units.count).map { units.getItemAtPosition(it).toString() })
        assertFalse(save.findViewById<View>(R.id.price_edit_text).isEnabled)

        tab(save, 1)
        // A zero-byte file is refused.
        pick(save, "empty.jpg", 0)
        assertEquals("This file cannot be uploaded", ShadowToast.getTextOfLatestToast())
        // 10 × 1024 × 1024 + 1 = 10485761 bytes, one byte over the 10 MB limit.
        pick(save, "huge.jpg", 10L * 1024 * 1024 + 1)
        assertEquals("The file is larger than 10 MB", ShadowToast.getTextOfLatestToast())
        // The refused picks added nothing, so one stored photo plus these five make six, after
        // which no add button is shown on either tab.
        repeat(5) { pick(save, "p$it.jpg") }
        assertFalse(save.findViewById<View>(R.id.fab_add_photo).isShown)
        tab(save, 2)
        assertFalse(save.findViewById<View>(R.id.fab_add_photo).isShown)

        save.findViewById<View>(R.id.fab_save).performClick()
        AppDriver.settle(200)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppDriver.settle()
        assertFalse(save.isFinishing)
        assertEquals("2", server.table("estates").single { it.getString("Id") == "4" }.getString("CatRealEstatesExchangeId"))

        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Robolectric's default active network is mobile, which is why the earlier saves asked
        // first; Wi-Fi is set here.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Clears the earlier dialogs so the check below sees only one this save might open.
        ShadowDialog.reset()
        saveAndWait(save)   // on Wi-Fi it saves at once, then uploads
        assertNull(ShadowDialog.getLatestDialog())
        val estate = server.table("estates").single { it.getString("Id") == "4" }
        assertEquals(listOf("1", ""), listOf("CatRealEstatesExchangeId", "Price").map { estate.getString(it) })
        // 1 + 5 = 6 photos after the upload.
        assertEquals(6, estate.getJSONArray("Images").length())
    }
}
