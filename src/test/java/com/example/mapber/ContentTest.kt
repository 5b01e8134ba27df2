/*
 * Robolectric tests that open the content screens from the map's drawer against a StubServer that
 * is started before each test and stopped after it. They check the text the screens show, list
 * paging, error toasts, inline pictures, and what the server stores for feedback. openList waits
 * for a list's first page. tap finds a view by its text and clicks either that view or the
 * RecyclerView row holding it. open taps and returns the text of the screen that tap started.
 * Tests run as a guest except where AppDriver.signIn is called.
 */
package com.example.mapber

import android.Manifest
import android.app.Activity
import android.graphics.drawable.LevelListDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.mapber.server.AppDriver
import com.example.mapber.server.StubServer
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** News, brokers, login history, versions, help and feedback, reached from the drawer. */
@RunWith(RobolectricTestRunner::class)
class ContentTest {
    private lateinit var server: StubServer

    @Before fun setUp() {
        server = AppDriver.startServer()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun tearDown() = server.stop()

    /** Opens a drawer item and waits for its list's first page. */
    private fun openList(from: Activity, item: Int): Activity {
        AppDriver.openDrawerItem(from, item)
        val screen = AppDriver.next<Activity>(from)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // An adapter not yet set counts as no items.
        AppDriver.idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        return screen
    }

    /** Taps the row (or the clickable text) that shows [text]. */
    private fun tap(screen: Activity, text: String) {
        val found = ArrayList<View>()
        // findViewsWithText matches views whose text contains the search text, ignoring case, and
        // only the first match is used.
        screen.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        var view = found.first()
        // A view with no click listener of its own is walked up to the RecyclerView's direct
        // child, the row, which then gets the click.
        if (!view.hasOnClickListeners()) while (view.parent !is RecyclerView) view = view.parent as View
        view.performClick()
    }

    /**
     * Taps text on from and returns the text of the activity that tap started.
     */
    private fun open(from: Activity, text: String): String {
        tap(from, text)
        return AppDriver.screenText(AppDriver.next(from))
    }

    /** Whether the picture in the text of [id] comes, though a garbage collection runs while it is on its way. */
    private fun inlinePictureShown(screen: Activity, id: Int): Boolean {
        System.gc()
        val text = screen.findViewById<TextView>(id).text as Spanned
        // The text must hold exactly one ImageSpan whose drawable is a LevelListDrawable; level 1
        // is taken as the picture being shown.
        val picture = text.getSpans(0, text.length, ImageSpan::class.java).single().drawable as LevelListDrawable
        // Picasso hands its pictures over in batches after a delay on the clock, so the clock is moved on.
        return AppDriver.idleUntil(3000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); picture.level == 1 }
    }

    @Test fun contentScreensFromTheDrawer() {
        val maps = AppDriver.launchToMap()
        val news = openList(maps, R.id.nav_news)
        val titles = AppDriver.screenText(news)
        // indexOf gives -1 for a missing title, which is outside the range, so both titles must be
        // present with the metro item first.
        assertTrue(titles.indexOf("New metro line") in 0 until titles.indexOf("Ha Noi apartment prices"))
        // Pictures fetched afresh, not taken from the memory cache
        Picasso.get().invalidate(server.baseUrl + "files/news2.png")
        Picasso.get().invalidate(server.baseUrl + "files/avatar1.png")
        tap(news, "New metro line opens")
        val articleScreen = AppDriver.next<Activity>(news)
        val article = AppDriver.screenText(articleScreen)
        // The article shows its date and body as text, with no raw <p> tag left in it.
        assertTrue(article.contains("20/05/2024") && article.contains("Homes near the stations are in demand.") && !article.contains("<p>"))
        assertTrue(inlinePictureShown(articleScreen, R.id.news_content_text_view))

        val brokers = openList(maps, R.id.nav_potential_broker)
        tap(brokers, "Nguyen Van Demo")
        val brokerScreen = AppDriver.next<Activity>(brokers)
        val broker = AppDriver.screenText(brokerScreen)
        // The broker page shows the phone and self-description, with its <img> turned into a
        // picture instead of raw markup.
        assertTrue(broker.contains("0912345678") && broker.contains("Houses and offices in the old quarter.") && !broker.contains("<img"))
        assertTrue(inlinePictureShown(brokerScreen, R.id.self_info_text_view))

        // Opens the version listed as "0.9" and checks that its description is shown.
        val version = open(openList(maps, R.id.nav_app_version), "0.9")
        assertTrue(version.contains("First public release"))

        val help = openList(maps, R.id.nav_help)
        val rows = help.findViewById<RecyclerView>(R.id.recycler_view)
        val parent = rows.getChildAt(0)
        val child = rows.getChildAt(1)
        // Help rows are indented by level: a top row has no left padding, and its child has 50.
        assertEquals(0 to 50, parent.paddingLeft to child.paddingLeft)
        assertFalse(parent.findViewById<View>(R.id.help_next_image_view).isShown)
        tap(help, "Getting started")
        AppDriver.settle(200)
        // A top row hides its next arrow, and tapping it starts no activity.
        assertNull(shadowOf(help).nextStartedActivity)
        // A child row opens its own help page.
        assertTrue(open(help, "Sign up").contains("Open the menu, tap Sign up and fill in the form."))

        assertTrue(AppDriver.signIn(maps, "demo", "demo123"))
        val history = AppDriver.screenText(openList(maps, R.id.nav_my_history))
        // The server holds two logins for member 1, and the history lists this device's model
        // before the "Pixel 4" one.
        val mine = server.table("logins").filter { it.getString("MemberId") == "1" }
        assertEquals(2, mine.size)
        assertTrue(history.indexOf(android.os.Build.MODEL) in 0 until history.indexOf("Pixel 4"))
        // Each history row shows the coordinates in brackets and the IMEI.
        assertTrue(history.contains("(21.0285, 105.8542)") && history.contains("356938035643809"))
    }

    @Test fun newsPagesAsTheListScrollsAndStopsAtTheEnd() {
        val news = openList(AppDriver.launchToMap(), R.id.nav_news)
        val list = news.findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = list.adapter as EndlessRecyclerViewAdapter<*, *>
        // The first page holds 10 items.
        assertEquals(10, adapter.itemCount)
        list.scrollBy(0, 5000)
        // Scrolling past the end loads the second page, which brings the list to 12 items and
        // pageIndex to 2.
        AppDriver.idleUntil { adapter.itemCount == 12 && adapter.pageIndex == 2 }
        assertEquals(12 to 2, adapter.itemCount to adapter.pageIndex)
        list.scrollBy(0, 5000)
        AppDriver.settle(500)
        // The empty page ends paging: no loading row is left and the same page is asked for next time.
        assertEquals(12 to 2, adapter.itemCount to adapter.pageIndex)
        assertTrue(adapter.items.last() is com.example.mapber.models.News)
    }

    @Test fun listErrorIsShownAndTheListStaysEmpty() {
        val maps = AppDriver.launchToMap()
        // With the server stopped before the screen opens, the list call cannot connect.
        server.stop()
        AppDriver.openDrawerItem(maps, R.id.nav_potential_broker)
        val brokers = AppDriver.next<Activity>(maps)
        AppDriver.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Cannot connect to the server", ShadowToast.getTextOfLatestToast())
        // The list stays visible but holds no items; only the toast tells of the failure.
        assertTrue(brokers.findViewById<View>(R.id.recycler_view).isShown)
        assertEquals(0, brokers.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    /**
     * Opens the feedback form from the drawer as a guest.
     */
    private fun feedbackForm(): Activity {
        val maps = AppDriver.launchToMap()
        AppDriver.openDrawerItem(maps, R.id.nav_feedback)
        return AppDriver.next(maps)
    }

    /**
     * Fills the three fields and presses send; each call overwrites what the last one typed.
     */
    private fun send(form: Activity, name: String, email: String, content: String) {
        form.findViewById<EditText>(R.id.full_name_edit_text).setText(name)
        form.findViewById<EditText>(R.id.email_edit_text).setText(email)
        form.findViewById<EditText>(R.id.content_edit_text).setText(content)
        form.findViewById<View>(R.id.send_button).performClick()
    }

    @Test fun feedbackIsSentAndStored() {
        val form = feedbackForm()
        send(form, "Pham Thu", "thu@example.com", "Please add a map of schools.")
        AppDriver.idleUntil { form.findViewById<View>(R.id.feedback_ok_layout).isShown }
        assertTrue(AppDriver.screenText(form).contains("Thank you for your feedback."))
        // single fails unless exactly one feedback row was stored.
        val stored = server.table("feedbacks").single()
        assertEquals(listOf("Pham Thu", "thu@example.com", "Please add a map of schools."),
            listOf("FullName", "Email", "Content").map { stored.getString(it) })
    }

    @Test fun feedbackChecksItsFieldsAndShowsARefusal() {
        val form = feedbackForm()
        send(form, "", "thu@example.com", "Hi")
        // An empty name is marked on its field.
        assertEquals("Required", form.findViewById<EditText>(R.id.full_name_edit_text).error)
        send(form, "Pham Thu", "thu@example", "Hi")
        assertEquals("Invalid e-mail", ShadowToast.getTextOfLatestToast())
        // After a short wait, the refused sends have stored no row.
        AppDriver.settle(300)
        assertTrue(server.table("feedbacks").isEmpty())
        // Blank content passes the form but the server refuses it: the form comes back with the message.
        send(form, "Pham Thu", "thu@example.com", "   ")
        // Waits until the form is back and the toast has changed from the previous one, so the
        // earlier toast is not read as the server's answer.
        AppDriver.idleUntil { form.findViewById<View>(R.id.feedback_layout).isShown && ShadowToast.getTextOfLatestToast() != "Invalid e-mail" }
        assertEquals("CONTENT is required.", ShadowToast.getTextOfLatestToast())
        assertFalse(form.findViewById<View>(R.id.feedback_ok_layout).isShown)
    }
}
