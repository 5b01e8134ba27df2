// Drives the app under Robolectric (its host here) for the start command and the tests: the stub server,
// the main looper, and the activities that the app starts.
package com.example.mapber.server

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.example.mapber.Constants
import com.example.mapber.EstateManager
import com.example.mapber.R
import com.example.mapber.controllers.MainActivity
import com.example.mapber.controllers.MapsActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

object AppDriver {

    /** Starts the stub server with fresh seed data, points the app at it and forgets the app's in-memory state. */
    fun startServer(): StubServer {
        val server = StubServer().start()
        Constants.SERVER_URL = server.baseUrl
        EstateManager.user = null
        EstateManager.searchQuery = ""
        EstateManager.types.clear()
        EstateManager.trades.clear()
        EstateManager.houseDirections.clear()
        EstateManager.countries.clear()
        EstateManager.priceUnits.clear()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // A device has an ANDROID_ID; Robolectric's has none until it is given one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        return server
    }

    /** Runs the main looper until [done] holds (requests answer on other threads); false at the deadline. */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** Lets requests in flight finish for a while. */
    fun settle(ms: Long = 500) {
        idleUntil(ms) { false }
    }

    /** Waits for [from] to start an activity and creates it as the system would. */
    fun <T : Activity> next(from: Activity, timeoutMs: Long = 10000): T = nextController<T>(from, timeoutMs).get()

    /** As [next], with the activity's controller, so that a test can rotate it or leave it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> nextController(from: Activity, timeoutMs: Long = 10000): ActivityController<T> {
        var intent: Intent? = null
        idleUntil(timeoutMs) { intent = shadowOf(from).nextStartedActivity; intent != null }
        val started = checkNotNull(intent) { "${from.javaClass.simpleName} started no activity" }
        val type = Class.forName(started.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, started).setup()
    }

    /** Starts the app from its launcher as a person would: on a first run it picks the language [flag] on the language screen. */
    fun launchToMap(flag: Int = R.id.lang_en_image_view): MapsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var started: Intent? = null
        idleUntil { started = shadowOf(main).peekNextStartedActivity(); started != null || main.findViewById<View>(R.id.language_layout).isShown }
        if (started == null) main.findViewById<View>(flag).performClick()
        return next(main)
    }

    /** The map of the map screen (the Google Maps stand-in hands out one map per fragment). */
    fun map(maps: MapsActivity): GoogleMap {
        var map: GoogleMap? = null
        (maps.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        idleUntil { map != null }
        return map!!
    }

    /** Taps an item of the screen's drawer menu. */
    fun openDrawerItem(activity: Activity, itemId: Int) {
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(itemId, 0)
    }

    /** Signs in through the drawer's sign-in screen; true once that screen has closed. */
    fun signIn(from: Activity, userName: String, password: String): Boolean {
        openDrawerItem(from, R.id.nav_sign_in)
        val signIn = next<Activity>(from)
        signIn.findViewById<EditText>(R.id.username_edit_text).setText(userName)
        signIn.findViewById<EditText>(R.id.password_edit_text).setText(password)
        signIn.findViewById<View>(R.id.sign_in_button).performClick()
        return idleUntil { signIn.isFinishing }
    }

    /** The texts that a person sees on the screen, one view a line. */
    fun screenText(activity: Activity): String {
        val lines = ArrayList<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) lines.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return lines.joinToString("\n")
    }

    /** Draws the window into a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
