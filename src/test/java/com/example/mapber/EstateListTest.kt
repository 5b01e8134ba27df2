package com.example.mapber

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.AbsSpinner
import android.widget.LinearLayout
import android.widget.SpinnerAdapter
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.mapber.controllers.EstateActivity
import com.example.mapber.controllers.SearchEstateActivity
import com.example.mapber.models.Estate
import com.example.mapber.server.AppDriver
import com.example.mapber.server.StubServer
import com.example.mapber.utils.VolleyNetwork
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAdapterView
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** AbsSpinner as on a device: a new selection is reported after layout, with its row view
 *  (Robolectric's own shadow reports it at once and without a view). */
@Implements(AbsSpinner::class)
class DeviceSpinner : ShadowAdapterView<SpinnerAdapter>()

/** Ids of the rows an estate list holds ("…" for a loading row). */
internal fun ids(list: Activity): List<String> =
    (list.findViewById<RecyclerView>(R.id.recycler_view).adapter as EndlessRecyclerViewAdapter<*, *>).items.map { (it as? Estate)?.id ?: "…" }

/** Opens a drawer item of the map screen that shows an estate list, once its first page is in. */
internal fun openList(maps: Activity, item: Int): EstateActivity {
    AppDriver.openDrawerItem(maps, item)
    // Waits for the first page of rows to arrive.
    return AppDriver.next<EstateActivity>(maps).also { l -> AppDriver.idleUntil { ids(l).isNotEmpty() } }
}

@RunWith(RobolectricTestRunner::class)
class EstateListTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = AppDriver.startServer()
        // Granted, so no permission request of the map screen comes between the screens a test opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() = server.stop()

    private fun row(list: Activity, i: Int) = list.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(i)

    private fun confirm(list: Activity, button: Int) {
        row(list, 0).findViewById<View>(R.id.delete_button).performClick()
        // Waits so the confirmation dialog is showing before its button is looked up.
        AppDriver.settle(200)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        AppDriver.settle()
    }

    @Test
    fun myEstatesOfferEditAndDeleteWhichAsksFirst() {
        val maps = AppDriver.launchToMap()
        assertTrue(AppDriver.signIn(maps, "demo", "demo123"))
        val my = openList(maps, R.id.nav_my_estates)
        assertEquals(listOf("7", "4", "1"), ids(my))
        assertTrue(row(my, 0).findViewById<View>(R.id.edit_button).isShown)
        assertTrue(AppDriver.screenText(my).contains("Nhà nguyên căn Quận 3"))

        // A negative answer keeps all three estates.
        confirm(my, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf("7", "4", "1"), ids(my))
        confirm(my, AlertDialog.BUTTON_POSITIVE)
        AppDriver.idleUntil { ids(my).size == 2 }
        assertEquals(listOf("4", "1"), ids(my))
        // A positive answer removes the estate from the stub as well as from the list.
        assertTrue(server.table("estates").none { it.getString("Id") == "7" })
        assertTrue(!AppDriver.screenText(my).contains("Nhà nguyên căn Quận 3"))
    }

    @Test
    fun allEstatesLoadPageByPageUntilAnEmptyPage() {
        val maps = AppDriver.launchToMap()
        assertTrue(AppDriver.signIn(maps, "demo", "demo123"))
        repeat(3) {   // three more estates than one page holds, added by the signed-in member
            val http = URL(server.baseUrl + "InsertRealEstates").openConnection() as HttpURLConnection
            http.requestMethod = "POST"
            http.doOutput = true
            // The session cookie makes the signed-in member the owner of each added estate.
            http.setRequestProperty("Cookie", VolleyNetwork.sessionCookie)
            http.outputStream.write("""{"TITLE":"Extra $it","CAT_REAL_ESTATES_TYPE_ID":"1","CAT_REAL_ESTATES_EXCHANGE_ID":"1","COMPLETED":1}""".toByteArray())
            assertEquals(200, http.responseCode)
        }
        val list = openList(maps, R.id.nav_estate_list)
        val rv = list.findViewById<RecyclerView>(R.id.recycler_view)
        // Pages hold ten estates, highest id first. The stub's ten plus the three added make 13,
        // so the second page is 3, 2, 1.
        assertEquals(listOf("13", "12", "11", "10", "9", "8", "7", "6", "5", "4"), ids(list))
        rv.scrollBy(0, 100000)
        AppDriver.idleUntil { ids(list).size == 13 && "…" !in ids(list) }
        assertEquals(listOf("3", "2", "1"), ids(list).drop(10))
        // Paging ends only on an empty page; after it the list keeps 13 rows and no loading row.
        rv.scrollBy(0, 100000)   // the next page is empty: paging ends, the loading row goes
        AppDriver.settle()
        assertEquals(13, ids(list).size)
        assertTrue("…" !in ids(list))
    }

    @Test
    fun typeButtonsFilterTheStoredSearchAndRefreshClearsIt() {
        val maps = AppDriver.launchToMap()
        EstateManager.searchQuery = """{"CAT_CITY_ID":"2"}"""   // as a tap on Ho Chi Minh in the map's city tree stores it
        val list = openList(maps, R.id.nav_estate_list)
        assertEquals(listOf("9", "8", "7", "6"), ids(list))
        val types = list.findViewById<LinearLayout>(R.id.estate_type_scroll_layout)
        fun tap(i: Int, expected: List<String>) {
            types.getChildAt(i).performClick()
            // Asserts after waiting so a timeout reports the list actually shown.
            AppDriver.idleUntil { ids(list) == expected }
            assertEquals(expected, ids(list))
        }
        tap(0, listOf("7"))                      // House
        tap(0, listOf("9", "8", "7", "6"))       // a second tap clears it
        tap(2, listOf("9"))                      // Land
        tap(3, listOf("8"))                      // Office replaces Land
        list.findViewById<View>(R.id.fab_refresh).performClick()
        // Refresh drops the stored city query but keeps the Office filter, so Office estates of
        // every city come back: 8 and 4.
        AppDriver.idleUntil { ids(list) == listOf("8", "4") }
        assertEquals(listOf("8", "4"), ids(list))   // all cities now, still Office only
        assertEquals("", EstateManager.searchQuery)
        list.findViewById<View>(R.id.fab_search).performClick()
        assertEquals(SearchEstateActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun favouritesAndOwnEstatesFollowTheMemberAlsoAfterARestart() {
        val maps = AppDriver.launchToMap()
        assertTrue(AppDriver.signIn(maps, "demo", "demo123"))
        val fav = openList(maps, R.id.nav_fav_estates)
        assertEquals(listOf("6", "2"), ids(fav))
        // Favourites cannot be deleted from this list.
        assertEquals(View.GONE, row(fav, 0).findViewById<View>(R.id.delete_button).visibility)
        row(fav, 0).findViewById<View>(R.id.estate_title_text_view).performClick()
        // A tap on the title starts the detail, given the estate id.
        assertEquals("6", shadowOf(fav).nextStartedActivity.getStringExtra("extras_estate_id"))

        EstateManager.user = null   // the app starts again: the user and the session come back from the preferences
        // onCreate runs again with no user set, so the user must come back from stored state.
        RuntimeEnvironment.getApplication().onCreate()
        val again = AppDriver.launchToMap()
        assertEquals(listOf("7", "4", "1"), ids(openList(again, R.id.nav_my_estates)))
    }
}
