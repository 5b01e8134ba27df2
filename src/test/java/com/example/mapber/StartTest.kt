/*
 * Robolectric tests of the app's start: the first-run language choice and device registration, the
 * update offer, the can't-connect screen with retry, and the navigation drawer signed out and in,
 * all against a StubServer from AppDriver. Each test must call start() first, because tearDown
 * stops the lateinit server it sets. Screens are checked by launching MainActivity, waiting with
 * AppDriver.idleUntil, and reading what was started next through opened().
 */
package com.example.mapber

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import com.example.mapber.controllers.MainActivity
import com.example.mapber.controllers.MapsActivity
import com.example.mapber.server.AppDriver
import com.example.mapber.utils.VolleyNetwork
import com.example.mapber.server.StubServer
import com.google.android.material.navigation.NavigationView
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start, and the drawer signed out and in. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var server: StubServer

    /**
     * Stops the server that start() created for this test. It throws if start() was never called.
     */
    @After fun tearDown() = server.stop()

    private fun start() {
        server = AppDriver.startServer()
        // Granted before launch(), so every activity built afterwards already holds
        // ACCESS_FINE_LOCATION.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * setup() runs the activity through create, start, resume and visible before handing it back.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Its Boolean is whatever AppDriver.idleUntil reports for the view becoming shown, and the
     * tests assert on it.
     */
    private fun shows(a: Activity, id: Int) = AppDriver.idleUntil { a.findViewById<View>(id).isShown }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** The screen [a] went on to (the map once the catalogues are in), or the action of what it started. */
    private fun opened(a: Activity): String? {
        // peekNextStartedActivity only looks, so the wait leaves the intent in place for
        // nextStartedActivity to take on the next line.
        AppDriver.idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        // An intent for com.example.mapber.controllers.MapsActivity gives "MapsActivity". An
        // intent with no component, such as the share chooser, gives its action instead. The
        // result is null when nothing was started.
        return shadowOf(a).nextStartedActivity?.let { it.component?.className?.substringAfterLast('.') ?: it.action }
    }

    @Test fun firstRunPicksLanguageRegistersDeviceLoadsCataloguesInItAndOpensMap() {
        start()
        val main = launch()
        assertTrue(shows(main, R.id.language_layout))
        click(main, R.id.lang_vi_image_view)
        val maps = AppDriver.next<MapsActivity>(main)
        // The start hands over to the map with the task cleared, leaving no start screen behind it.
        val handOver = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking with handOver keeps only those two bits, so other flags on the intent do not
        // affect the check.
        assertEquals(handOver, maps.intent.flags and handOver)
        val device = server.table("devices").single()
        // The language id "1" is what the server stored for the Vietnamese pick.
        assertEquals("1" to "robolectric-device", device.getString("SYS_LANGUAGE_ID") to device.getString("DEVICE_ID"))
        assertEquals(listOf("Nhà riêng", "Căn hộ chung cư", "Đất nền", "Văn phòng"), EstateManager.types.map { it.name })
        assertEquals(listOf("Bán", "Cho thuê"), EstateManager.trades.map { it.name })
        assertEquals(listOf("Triệu/tháng", "USD/tháng"), EstateManager.getPriceUnits("2").map { it.name })
        assertEquals(listOf("Ba Đình", "Hoàn Kiếm"), EstateManager.getDistricts("1", "1").map { it.name })
        assertTrue(EstateManager.houseDirections.isNotEmpty())
        // While signed out, the drawer carries the sign-in item.
        assertNotNull(maps.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_sign_in))
        // The next start goes straight to the map in the stored language; the device is not registered again.
        val again = launch()
        assertEquals("MapsActivity", opened(again))
        assertFalse(again.findViewById<View>(R.id.language_layout).isShown)
        assertEquals(1, server.table("devices").size)
    }

    /**
     * The available version, its force date and the third value decide the outcome. Only a
     * different version with a past date is offered, and skipping it closes the app when the third
     * value is "2".
     */
    @Test fun updateIsOfferedPastTheForceDateForAnotherVersionAndSkipOfARequiredOneCloses() {
        start()
        AppDriver.launchToMap()
        // The force date is still ahead, so there is no update screen.
        server.setAvailableVersion("1.1", "31/12/2099", "2")
        assertEquals("MapsActivity", opened(launch()))
        // The date is past, but the version is the one the app already runs, so the map opens
        // again.
        server.setAvailableVersion("1.0", "01/01/2020", "2")
        assertEquals("MapsActivity", opened(launch()))
        server.setAvailableVersion("1.1", "01/01/2020", "1")
        var main = launch()
        assertTrue(shows(main, R.id.update_layout))
        click(main, R.id.update_button)
        // The update button opens the store page for the app's package through a market: URI.
        assertEquals("market://details?id=com.example.mapber", shadowOf(main).nextStartedActivity.dataString)
        click(main, R.id.skip_button)
        // With "1" as the third value, skipping carries on to the map.
        assertEquals("MapsActivity", opened(main))
        server.setAvailableVersion("1.1", "01/01/2020", "2")
        main = launch()
        assertTrue(shows(main, R.id.update_layout))
        click(main, R.id.skip_button)
        assertTrue(main.isFinishing)
        AppDriver.settle()
        // settle lets queued work run first, so a late start of the map would show up here.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test fun unreachableServerShowsCantConnectAndRetryLoadsOnceItAnswers() {
        start()
        AppDriver.launchToMap()
        val url = Constants.SERVER_URL
        // ServerSocket(0) takes a free port and use closes it again, so the URL points at a local
        // port that was just released and requests to it fail.
        Constants.SERVER_URL = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/services.svc/"
        val main = launch()
        assertTrue(shows(main, R.id.cant_connect_layout))
        AppDriver.settle(300)
        assertEquals("Cannot connect to the server\nRetry", AppDriver.screenText(main))
        Constants.SERVER_URL = url
        // The URL is restored before the retry, so this load reaches the stub server.
        click(main, R.id.retry_button)
        assertEquals("MapsActivity", opened(main))
    }

    @Test fun drawerItemsOpenTheirScreensSignedOutAndInAndShareTheApp() {
        start()
        val maps = AppDriver.launchToMap()
        val menu = maps.findViewById<NavigationView>(R.id.nav_view).menu
        // Sign-out is left out because it would change the menu while it is being walked.
        fun openAll() = (0 until menu.size()).map { menu.getItem(it).itemId }.filter { it != R.id.nav_sign_out }
            .map { AppDriver.openDrawerItem(maps, it); opened(maps) }
        // ACTION_CHOOSER stands for the share item, whose chooser intent has no component.
        val common = listOf("SettingsActivity", "FeedbackActivity", Intent.ACTION_CHOOSER, "VersionActivity", "HelpActivity")
        assertEquals(listOf("EstateActivity", "SearchEstateActivity", "BrokerActivity", "NewsActivity", "SignInActivity",
            "SignUpActivity", "ForgetPassActivity") + common, openAll())
        AppDriver.openDrawerItem(maps, R.id.nav_share_app)
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val share = shadowOf(maps).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Find real estates on the map: http://203.0.113.10:511/", share.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(AppDriver.signIn(maps, "demo", "demo123"))
        // Once signed in, member items replace sign-in and sign-up. Three entries open
        // EstateActivity.
        assertEquals(listOf("EstateActivity", "SearchEstateActivity", "EstateActivity", "EstateActivity", "BrokerActivity",
            "NewsActivity", "UserInfoActivity", "WalletActivity", "HistoryActivity", "ChangePassActivity") + common, openAll())
        AppDriver.openDrawerItem(maps, R.id.nav_my_estates)
        assertTrue(shadowOf(maps).nextStartedActivity.getBooleanExtra(Constants.EXTRAS_MY_ESTATES, false))
        AppDriver.openDrawerItem(maps, R.id.nav_sign_out)
        assertNull(menu.findItem(R.id.nav_sign_out))
        assertNotNull(menu.findItem(R.id.nav_sign_in))
        // Requests go out with no member session, also after a restart.
        assertNull(VolleyNetwork.sessionCookie)
        // Rebuilding the request queue, as a restart does, must not bring back a session cookie.
        VolleyNetwork.setRequestQueue(RuntimeEnvironment.getApplication())
        assertNull(VolleyNetwork.sessionCookie)
    }
}
