/*
 * Drives the estate detail screen end to end against a stub server, opening it through a marker
 * tap on the map screen and checking the overview, favourites, reviews, ratings, started intents
 * and the photo and video grids. Each test starts its own server, and tearDown stops it. The
 * helpers build on each other: mapNearHoanKiem grants location, launches the map, optionally signs
 * in and reports a fix; openDetail waits for the estate's marker, taps it and returns the started
 * activity's controller; loaded waits until the overview and review search are on screen. Dialogs
 * are answered through answer. runUntil steps the main looper one task at a time, so a test can
 * destroy the screen while a request's answer is still queued.
 */
package com.example.mapber

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.SearchView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.mapber.controllers.DetailReviewFragment
import com.example.mapber.controllers.EstateDetailActivity
import com.example.mapber.controllers.MapsActivity
import com.example.mapber.controllers.PhotoFragment
import com.example.mapber.controllers.PhotoVideoActivity
import com.example.mapber.controllers.VideoFragment
import com.example.mapber.server.AppDriver
import com.example.mapber.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EstateDetailTest {
    /**
     * Assigned at the start of every test, because each test starts its own server; tearDown
     * depends on it being set.
     */
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs after each test so the next test's startServer begins with a fresh server.
     */
    @After fun tearDown() { server.stop() }

    /** The map screen with the estates around Hoan Kiem loaded, signed in as [user] when given. */
    private fun mapNearHoanKiem(user: String? = null, pass: String = ""): MapsActivity {
        // Granted before launch so the map screen can take the fix reported below without asking
        // for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val maps = AppDriver.launchToMap()
        if (user != null) assertTrue(AppDriver.signIn(maps, user, pass))
        // A fix in Hoan Kiem stamped with the current time; the markers tapped later must lie
        // around this point.
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 21.0341; longitude = 105.8530; time = System.currentTimeMillis() }
        // The shadow LocationManager hands this fix to the listeners the map screen registered.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here)
        return maps
    }

    /**
     * Opens the detail and waits until it has loaded, for tests that neither rotate nor destroy
     * the screen.
     */
    private fun tapMarker(maps: MapsActivity, id: String): EstateDetailActivity = loaded(openDetail(maps, id).get())

    /** The detail that a tap on the marker of estate [id] starts, with its controller to rotate or leave it. */
    private fun openDetail(maps: MapsActivity, id: String): ActivityController<EstateDetailActivity> {
        val map = AppDriver.map(maps)
        // Marker tags hold estate ids, so the test waits until the estate's marker exists before
        // it taps it.
        assertTrue(AppDriver.idleUntil { map.markers.any { it.tag == id } })
        map.performMarkerClick(map.markers.first { it.tag == id })
        return AppDriver.nextController(maps)
    }

    /** [d] once its overview is filled and its reviews are loaded. */
    private fun loaded(d: EstateDetailActivity) =
        d.also { assertTrue(AppDriver.idleUntil { text(d, R.id.estate_title_text_view).isNotEmpty() && shown(d, R.id.review_search_view)[0] }) }

    private fun text(d: EstateDetailActivity, id: Int) = d.findViewById<TextView>(id).text.toString()

    /**
     * Returns one isShown flag per id, in the same order, so a test can compare the flags to a
     * list such as listOf(false, true, false); isShown is false when the view or any ancestor is
     * hidden.
     */
    private fun shown(d: EstateDetailActivity, vararg ids: Int) = ids.map { d.findViewById<View>(it).isShown }

    /** Answers the latest dialog with its positive or negative button, and lets the answer run unless [wait] is false. */
    private fun answer(positive: Boolean, wait: Boolean = true) {
        // Lets the dialog appear first; getLatestDialog would otherwise return an earlier dialog
        // or none.
        AppDriver.settle(50)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(if (positive) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        if (wait) AppDriver.settle(50)
    }

    /** Runs the main looper's tasks one by one until [sent] holds, so that the answer to the request just sent is not yet read. */
    private fun runUntil(sent: () -> Boolean) {
        // A ten-second limit makes a condition that never holds fail at the assert below instead
        // of hanging the test.
        val deadline = System.currentTimeMillis() + 10000
        // runOneTask runs a single queued main-looper task, so the loop stops right after the task
        // that makes the condition true, before later answers are handled.
        while (!sent() && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(sent())
    }

    /** A finger put down at [fx] of the view's width. */
    private fun touch(v: View, fx: Float, up: Boolean = true) {
        // Down and up share one timestamp and the vertical middle; fx picks the horizontal spot,
        // for example 0.5 on a 200-pixel bar puts the finger at x = 100.
        val t = System.currentTimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.width * fx, v.height / 2f, 0))
        // With up = false only ACTION_DOWN is sent, for views that act on the press alone.
        if (up) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.width * fx, v.height / 2f, 0))
    }

    /**
     * Counts every adapter item, including any row that is not yet filtered out or is still
     * loading.
     */
    private fun reviews(d: EstateDetailActivity) = d.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount

    /**
     * Takes the first attached fragment of the given class and finds its grid_view, so the photo
     * and video grids can be told apart even though they share the same id.
     */
    private fun grid(d: EstateDetailActivity, type: Class<*>) =
        d.supportFragmentManager.fragments.first { type.isInstance(it) }.requireView().findViewById<GridView>(R.id.grid_view)

    /**
     * Writes a row straight to the stub server over HTTP, bypassing the app; the test fails at
     * once unless the server answers 200.
     */
    private fun post(endpoint: String, body: String) {
        val c = java.net.URL(server.baseUrl + endpoint).openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    @Test
    fun memberOpensEstateFromMapMarkerAddsFavouriteReviewAndRating() {
        server = AppDriver.startServer()
        val d = tapMarker(mapNearHoanKiem("hoa", "hoa12345"), "1")

        // The screen text is split into lines, so each expected value must fill a whole line
        // rather than appear inside a longer one.
        val screen = AppDriver.screenText(d)
        for (seen in listOf("House", "For sale", "Vietnam", "Ha Noi", "Hoan Kiem", "South", "12.5 (Billion VND)", "Red book", "0912345678"))
            assertTrue(seen, screen.lines().contains(seen))
        assertEquals("121", text(d, R.id.estate_view_times_text_view))
        // Opening the detail raised the stored view count as well, so the shown 121 matches the
        // server's row.
        assertEquals("121", server.table("estates")[0].getString("ViewTimes"))
        assertEquals(R.drawable.verified, shadowOf(d.findViewById<ImageView>(R.id.estate_verify_image_view).drawable).createdFromResId)

        val fav = d.findViewById<Button>(R.id.favorite_button)
        fav.performClick()
        // The favourite is added only after the confirmation dialog is accepted.
        answer(true)
        // The button stays shown but is disabled once the estate is a favourite.
        assertTrue(AppDriver.idleUntil { !fav.isEnabled && fav.isShown })
        assertEquals(d.getColor(R.color.colorOrange), fav.currentTextColor)
        // The member with id 4 is the signed-in member; the server row links that member to estate
        // 1.
        assertTrue(server.table("favourites").any { it.getString("MemberId") == "4" && it.getString("RealEstateId") == "1" })

        d.findViewById<View>(R.id.avatar_image_view).performClick()
        AppDriver.settle(50)
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.review_content_edit_text)!!.setText("Roof terrace is lovely")
        answer(true)
        // One new review on top of two existing ones gives the count of 3.
        assertTrue(AppDriver.idleUntil { reviews(d) == 3 })
        assertTrue(AppDriver.screenText(d).contains("Pham Thi Hoa\n"))
        // The new review is listed above an older one, so reviews are shown newest first.
        assertTrue(AppDriver.screenText(d).lines().indexOf("Roof terrace is lovely") < AppDriver.screenText(d).lines().indexOf("Is the price negotiable?"))

        // Page 1 of the pager holds the review and rating part.
        d.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        AppDriver.settle(50)
        touch(d.findViewById<RatingBar>(R.id.rate_estate_rating_bar), 0.5f)
        answer(true)
        assertTrue(AppDriver.idleUntil { text(d, R.id.total_ratings_text_view) == "3" })
        // An average of 4.00 over three ratings that include this 3 means the other two total 9,
        // if the point is a plain mean.
        assertEquals("4.00", text(d, R.id.rating_point_text_view))
        assertEquals("Thanks for rating", ShadowToast.getTextOfLatestToast())
        assertEquals(3f, d.findViewById<RatingBar>(R.id.rate_estate_rating_bar).rating)
        assertTrue(server.table("ratings").any { it.getString("MemberId") == "4" && it.getString("Point") == "3" })
    }

    @Test
    fun reviewsPageAndFilterLocallyEmptyReviewIsRequiredAndCancelledRatingRestoresStars() {
        server = AppDriver.startServer()
        // Ten extra reviews for estate 1, which fill the first page that the screen loads.
        for (n in 1..10) post("InsertRealEstatesFeedBack", """{"RE_REAL_ESTATES_ID":"1","FULL_NAME":"Guest $n","CONTENT":"Note $n"}""")
        val d = tapMarker(mapNearHoanKiem("lan", "lan12345"), "1")
        d.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        AppDriver.settle(50)
        // Only the first page is loaded, which here is the ten posted reviews.
        assertEquals(10, reviews(d))
        val search = d.findViewById<SearchView>(R.id.review_search_view)
        search.setQuery("LAKE", false)
        // The filter runs only over loaded reviews, so text that exists only on the unloaded page
        // matches nothing.
        assertEquals(0, reviews(d))
        search.setQuery("note 1", false)
        // Matching ignores case: "note 1" matches both "Note 1" and "Note 10".
        assertEquals(2, reviews(d))
        // The next page comes in through the filter: the last two reviews hold no "note".
        search.setQuery("note", false)
        val list = d.findViewById<RecyclerView>(R.id.recycler_view)
        list.scrollBy(0, 5000)
        // Waits past a count of 11, then expects the filter to drop both reviews from the new
        // page, leaving 10.
        assertTrue(AppDriver.idleUntil { reviews(d) != 11 })
        assertEquals(10, reviews(d))
        search.setQuery("", false)
        // Clearing the query shows all 12 loaded reviews: the ten posted plus the two from the
        // second page.
        assertEquals(12, reviews(d))
        list.scrollBy(0, 5000)
        AppDriver.settle(300)
        // A further scroll finds nothing more, so the count stays at 12.
        assertEquals(12, reviews(d))
        assertTrue(AppDriver.screenText(d).contains("the lake is two minutes away"))

        d.findViewById<View>(R.id.avatar_image_view).performClick()
        // Accepting with an empty text keeps the dialog open and marks the field, so no review is
        // sent.
        answer(true)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Required", dialog.findViewById<EditText>(R.id.review_content_edit_text)!!.error)
        assertTrue(dialog.isShowing)
        answer(false)

        val bar = d.findViewById<RatingBar>(R.id.rate_estate_rating_bar)
        touch(bar, 0.9f)
        // A touch at 90% of the bar's width selects the fifth star.
        assertEquals(5f, bar.rating)
        answer(false)
        // Cancelling the rating dialog puts the stars back to 0.
        assertEquals(0f, bar.rating)
        // The server still holds 12 reviews for the estate, so the empty review and the cancelled
        // rating wrote nothing.
        assertEquals(12, server.table("reviews").count { it.getString("RealEstateId") == "1" })
        assertEquals("4", server.table("ratings").first { it.getString("MemberId") == "2" }.getString("Point"))
    }

    @Test
    fun signedOutOverviewStartsIntentsAndGridsOpenViewerAtTappedItem() {
        server = AppDriver.startServer()
        val d = tapMarker(mapNearHoanKiem(), "1")
        // When signed out, the favourite button and the member's review area are both hidden.
        assertEquals(listOf(false, false), shown(d, R.id.favorite_button, R.id.my_review_layout))

        // Registers a handler for the dial and SMS intents so that the shadow package manager
        // resolves them.
        val handler = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "phone"; name = "Phone" } }
        for (i in listOf(Intent(Intent.ACTION_DIAL, Uri.parse("tel:0912345678")), Intent(Intent.ACTION_SENDTO, Uri.parse("sms:0912345678"))))
            shadowOf(app.packageManager).addResolveInfoForIntent(i, handler)
        // Each button is clicked in turn and nextStartedActivity takes the intent it started, so
        // started[i] belongs to the i-th id in this list.
        val started = listOf(R.id.call_button, R.id.sms_button, R.id.direct_button, R.id.map_button, R.id.share_button).map {
            d.findViewById<View>(it).performClick()
            shadowOf(d).nextStartedActivity
        }
        assertEquals("tel:0912345678", started[0].dataString)
        assertEquals(Intent.ACTION_SENDTO to "sms:0912345678", started[1].action to started[1].dataString)
        // The data string is decoded before comparison because the comma in the destination
        // arrives encoded.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=21.0341,105.8530", Uri.decode(started[2].dataString))
        assertEquals(MapsActivity::class.java.name, started[3].component!!.className)
        // The map opened on the estate stays there, though the device is now in Ho Chi Minh City.
        val hcmc = Location(LocationManager.GPS_PROVIDER).apply { latitude = 10.7735; longitude = 106.7005; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(hcmc)
        // The map screen is built from the intent the map button started, after the device has
        // reported a new fix far away.
        val handed = AppDriver.map(Robolectric.buildActivity(MapsActivity::class.java, started[3]).setup().get())
        // Waits both for the estate's marker and for EstateManager to hold the new fix, so the
        // camera check below comes after the fix was taken.
        assertTrue(AppDriver.idleUntil { handed.markers.any { it.tag == "1" } && EstateManager.latitude == "10.7735" })
        assertEquals(21.0341 to 105.8530, handed.cameraPosition.target.let { it.latitude to it.longitude })
        // The share intent is a chooser, so the text lies on the intent wrapped in EXTRA_INTENT.
        val share = started[4].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(share, share.startsWith("Nhà phố Hoàn Kiếm 4 tầng: http://203.0.113.10:511/RealEstatesShare.aspx?lat=21.0341&lng=105.8530"))

        val photos = grid(d, PhotoFragment::class.java)
        assertEquals(2, photos.count)
        // Clicking the second photo must open the viewer at page 1.
        photos.performItemClick(photos.getChildAt(1), 1, 0)
        val photo = AppDriver.next<PhotoVideoActivity>(d)
        assertEquals("Photos" to 1, photo.title to photo.findViewById<ViewPager>(R.id.photo_video_view_pager).currentItem)
        val videos = grid(d, VideoFragment::class.java)
        assertEquals(2, videos.count)
        // A video cell acts on the press alone, so only ACTION_DOWN is sent.
        touch(videos.getChildAt(0), 0.5f, up = false)
        val video = AppDriver.next<PhotoVideoActivity>(d)
        assertEquals("Videos", video.title)
        assertEquals(listOf(server.baseUrl + "files/video1.mp4", server.baseUrl + "files/video2.mp4"), video.intent.getStringArrayListExtra(PhotoVideoActivity.EXTRAS_URLS))
        // A scrolled grid hands the first cell back for the second video.
        val recycled = videos.adapter.getView(1, videos.getChildAt(0), videos)
        // The recycled cell now plays the second video.
        assertEquals(server.baseUrl + "files/video2.mp4", shadowOf(recycled as VideoView).videoURIString)
        // The tap must also report index 1, not the position the cell was first made for.
        touch(recycled, 0.5f, up = false)
        assertEquals(1, shadowOf(d).nextStartedActivity.getIntExtra(PhotoVideoActivity.EXTRAS_VIDEO_INDEX, -1))
    }

    @Test
    fun ownerFavouriteAndMissingFieldBranches() {
        server = AppDriver.startServer()
        val maps = mapNearHoanKiem("demo", "demo123")
        val own = tapMarker(maps, "1")
        // As the owner of estate 1, this member sees neither the favourite button nor the rating
        // bar, but can still review.
        assertEquals(listOf(false, true, false), shown(own, R.id.favorite_button, R.id.avatar_image_view, R.id.rate_estate_rating_bar))

        val liked = tapMarker(maps, "2")
        // Estate 2 is already a favourite of this member, so its button starts disabled.
        assertFalse(liked.findViewById<Button>(R.id.favorite_button).isEnabled)
        assertEquals("15 (Million VND/month)", text(liked, R.id.estate_price_text_view))

        val sold = tapMarker(maps, "5")
        // A sold estate hides the call and SMS buttons but keeps the direction and map buttons.
        assertEquals(listOf(false, false, true, true), shown(sold, R.id.call_button, R.id.sms_button, R.id.direct_button, R.id.map_button))
        assertEquals("Sold", text(sold, R.id.completed_text_view))

        val land = tapMarker(maps, "3")
        // With no price the estate shows "Contact" and the unverified badge.
        assertEquals("Contact", text(land, R.id.estate_price_text_view))
        assertEquals(R.drawable.unverified, shadowOf(land.findViewById<ImageView>(R.id.estate_verify_image_view).drawable).createdFromResId)
        assertEquals(listOf(false), shown(land, R.id.completed_text_view))

        // The map screen's SearchView is found by walking its view tree from the decor view.
        val search = find(maps.window.decorView, androidx.appcompat.widget.SearchView::class.java)!!
        search.setQuery("chua co vi tri", false)
        val box = find(search, AutoCompleteTextView::class.java)!!
        // A query without diacritics finds exactly one title: the one asserted below.
        assertTrue(AppDriver.idleUntil { box.adapter?.count == 1 })
        // Picking the suggestion directly through the box's item listener opens its detail.
        box.onItemClickListener.onItemClick(null, null, 0, 0)
        val unplaced = loaded(AppDriver.next(maps))
        assertEquals("Đất Quận 3 chưa có vị trí", text(unplaced, R.id.estate_title_text_view))
        // An estate with no position keeps the call and SMS buttons but hides the direction and
        // map buttons.
        assertEquals(listOf(true, true, false, false), shown(unplaced, R.id.call_button, R.id.sms_button, R.id.direct_button, R.id.map_button))
    }

    @Test
    fun detailShowsTheEstateAfterAFailedViewCountAndAfterRotationAndLeavingItBeforeAnswersCrashesNothing() {
        server = AppDriver.startServer()
        val maps = mapNearHoanKiem("hoa", "hoa12345")
        // The view-count update fails once, yet the detail must still load its overview.
        server.failNext("UpdateRealEstatesViewTime")
        val c = openDetail(maps, "1")
        loaded(c.get())
        // recreate stands in for a rotation; the rebuilt activity must load the same estate again.
        c.recreate()
        assertEquals("Nhà phố Hoàn Kiếm 4 tầng", text(loaded(c.get()), R.id.estate_title_text_view))

        fun rateAndLeave(leaveWhen: (reviewPage: View) -> Boolean) {
            val rated = openDetail(maps, "1")
            val d = loaded(rated.get())
            d.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
            AppDriver.settle(50)
            touch(d.findViewById<RatingBar>(R.id.rate_estate_rating_bar), 0.5f)
            // No settle here, so the answers to the rating request stay queued for runUntil to
            // step through.
            answer(true, wait = false)
            val reviewPage = d.supportFragmentManager.fragments.first { it is DetailReviewFragment }.requireView()
            runUntil { leaveWhen(reviewPage) }
            // Destroys the screen at the chosen point; settle then delivers the remaining answers
            // to the destroyed screen, and the test fails if any of them crashes.
            rated.pause().stop().destroy()
            AppDriver.settle(300)
        }
        // Left before the rating's answer, then after it but before the new totals
        rateAndLeave { it.findViewById<View>(R.id.progress_bar).visibility == View.VISIBLE }
        rateAndLeave { ShadowToast.getTextOfLatestToast() == "Thanks for rating" }
        // The rating was stored even though the screen was left before its answers were read.
        assertTrue(server.table("ratings").any { it.getString("MemberId") == "4" && it.getString("Point") == "3" })

        val faved = openDetail(maps, "1")
        val fav = loaded(faved.get()).findViewById<Button>(R.id.favorite_button)
        fav.performClick()
        // Armed after the click but before the answer, so the favourite request sent by the answer
        // fails.
        server.failNext("InsertReRealEstesFavourite")
        answer(true, wait = false)
        // The button is hidden while the favourite request is in flight; the screen is destroyed
        // before its failed answer arrives.
        runUntil { fav.visibility == View.GONE }
        faved.pause().stop().destroy()
        AppDriver.settle(300)
    }

    /**
     * Depth-first search that checks the view itself first, then its children in order, and
     * returns the first view of the type or null.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }
}
