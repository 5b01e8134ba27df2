/*
 * Checks the language switch in Settings: asking for Vietnamese shows a confirm dialog; accepting
 * runs the start screen again into a map with Vietnamese catalogues, and declining keeps English.
 * askForVietnamese is the shared path to that dialog. The language is read through
 * LocaleHelper.getLanguageId, which the tests expect to be 1 after accepting and 2 when English
 * stays.
 */
package com.example.mapber

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.mapber.server.AppDriver
import com.example.mapber.server.StubServer
import com.example.mapber.utils.LocaleHelper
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
import org.robolectric.shadows.ShadowDialog

/** Settings changes the language; the start runs again and loads the catalogues in it. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var server: StubServer

    @Before fun setUp() {
        server = AppDriver.startServer()
        // Granted before any screen starts in these tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun tearDown() = server.stop()

    /** Opens Settings from the map's drawer and taps the Vietnamese button; returns Settings and its confirm dialog. */
    private fun askForVietnamese(): Pair<Activity, AlertDialog> {
        val maps = AppDriver.launchToMap()
        AppDriver.openDrawerItem(maps, R.id.nav_settings)
        val settings = AppDriver.next<Activity>(maps)
        // The current language's button is expected disabled, so English is active when Settings
        // opens.
        assertFalse(settings.findViewById<Button>(R.id.lang_en_button).isEnabled)
        settings.findViewById<Button>(R.id.lang_vi_button).performClick()
        AppDriver.settle(100)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The message is read from the dialog's standard android.R.id.message view.
        assertEquals("Change the language to Vietnamese?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        return settings to dialog
    }

    @Test fun languageChangeReloadsTheCataloguesInVietnamese() {
        val (settings, dialog) = askForVietnamese()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Accepting starts the start screen, which then opens the map.
        val start = AppDriver.next<Activity>(settings)
        val maps = AppDriver.next<Activity>(start)
        assertEquals(1, LocaleHelper.getLanguageId(maps))
        // The catalogues are replaced, not added to the English ones.
        assertEquals(listOf("Nhà riêng", "Căn hộ chung cư", "Đất nền", "Văn phòng"), EstateManager.types.map { it.name })
        // Two trades are expected after the reload.
        assertEquals(2, EstateManager.trades.size)
        maps.findViewById<android.view.View>(R.id.filter_button).performClick()
        val filter = AppDriver.screenText(maps)
        // The filter shows the Vietnamese type name and no English one.
        assertTrue(filter.contains("Nhà riêng") && !filter.contains("House"))
        AppDriver.openDrawerItem(maps, R.id.nav_settings)
        val again = AppDriver.next<Activity>(maps)
        // The buttons swap: English can now be chosen again and Vietnamese cannot.
        assertTrue(again.findViewById<Button>(R.id.lang_en_button).isEnabled)
        assertFalse(again.findViewById<Button>(R.id.lang_vi_button).isEnabled)
    }

    @Test fun decliningTheChangeKeepsTheLanguage() {
        val (settings, dialog) = askForVietnamese()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppDriver.settle(200)
        // Declining starts no other screen.
        assertNull(shadowOf(settings).nextStartedActivity)
        assertEquals(2, LocaleHelper.getLanguageId(settings))
        // The catalogues keep their English names.
        assertEquals("House", EstateManager.types.first().name)
        // Asked again and rotated: the dialog that comes back closes without harm.
        settings.findViewById<Button>(R.id.lang_vi_button).performClick()
        AppDriver.settle(100)
        settings.recreate()
        AppDriver.settle(100)
        // getLatestDialog gives null if no dialog came back, and the dismiss then fails the test.
        ShadowDialog.getLatestDialog().dismiss()
        AppDriver.settle(100)
        // The dismissed dialog leaves the language at 2.
        assertEquals(2, LocaleHelper.getLanguageId(settings))
    }
}
