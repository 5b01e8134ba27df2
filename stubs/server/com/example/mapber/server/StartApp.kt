// The start command (README): the app against the stub server, under Robolectric as its host, from its launcher.
package com.example.mapber.server

import android.Manifest
import org.robolectric.RuntimeEnvironment
import android.location.Location
import android.location.LocationManager
import org.junit.Test
import org.junit.runner.RunWith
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

        val maps = AppDriver.launchToMap()
        // The device reports a position in Hanoi; the map moves there and loads the estates around it.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 21.0341; longitude = 105.8530; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java) as LocationManager).simulateLocation(location)
        val map = AppDriver.map(maps)
        AppDriver.idleUntil { map.markers.isNotEmpty() }
        println("== Map screen: ${map.markers.size} estate markers ==\n" + AppDriver.screenText(maps))
        AppDriver.screenshot(maps, File("target/start-map.png"))
        println("Screenshot: target/start-map.png")
        server.stop()
    }
}
