// The start command (README): the app against the stub server, under Robolectric as its host, from its launcher.
package com.example.mapber.server

import android.Manifest
import org.robolectric.RuntimeEnvironment
import android.location.Location
import android.location.LocationManager
import android.view.View
import com.example.mapber.R
import com.example.mapber.controllers.MainActivity
import com.example.mapber.controllers.MapsActivity
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val server = AppDriver.startServer()
        println("Stub server at ${server.baseUrl}")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppDriver.idleUntil { main.findViewById<View>(R.id.language_layout).isShown }
        println("== Start screen ==\n" + AppDriver.screenText(main))
        main.findViewById<View>(R.id.lang_en_image_view).performClick()

        val maps = AppDriver.next<MapsActivity>(main)
        // The device reports a position in Hanoi; the map moves there and loads the estates around it.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 21.0341; longitude = 105.8530; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java) as LocationManager).simulateLocation(location)
        val fragment = maps.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        var markers = 0
        AppDriver.idleUntil { fragment.getMapAsync { markers = it.markers.size }; markers > 0 }
        println("== Map screen: $markers estate markers ==\n" + AppDriver.screenText(maps))
        AppDriver.screenshot(maps, File("target/start-map.png"))
        println("Screenshot: target/start-map.png")
        server.stop()
    }
}
