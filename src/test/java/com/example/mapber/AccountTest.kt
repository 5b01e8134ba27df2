/*
 * Robolectric tests that drive the account screens through the map's navigation drawer against a
 * StubServer. They check what the screens show, the toasts, the saved preferences and the server's
 * tables. Each test starts its server through toMap, which grants fine location and launches to
 * MapsActivity. tearDown stops that server and signs out of Google and the Facebook LoginButton,
 * so an account chosen in one test is not held into the next. The small helpers find views by id,
 * fill several EditTexts at once, read a field's error text and wait for a given toast.
 */
package com.example.mapber

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.example.mapber.controllers.*
import com.example.mapber.server.AppDriver
import com.example.mapber.server.StubServer
import com.example.mapber.utils.VolleyNetwork
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.navigation.NavigationView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Sign in (password, Google, Facebook), sign up, forgot and change password, profile. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Set only by toMap, which every test here calls before anything else; tearDown relies on that
     * when it stops the server.
     */
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() {
        server.stop()
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
        LoginButton.signOut()
    }

    /**
     * Starts a fresh StubServer, grants fine location and launches the app to the map. The
     * returned MapsActivity is the screen whose drawer the tests open and whose header they read.
     */
    private fun toMap(): MapsActivity {
        server = AppDriver.startServer()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return AppDriver.launchToMap()
    }

    private fun header(a: Activity) = a.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).let {
        it.findViewById<TextView>(R.id.user_full_name_text_view).text.toString() + " " + it.findViewById<TextView>(R.id.user_email_text_view).text
    }

    /**
     * Each pair is an EditText id and the text put into it, set in argument order.
     */
    private fun fill(a: Activity, vararg f: Pair<Int, String>) = f.forEach { a.findViewById<EditText>(it.first).setText(it.second) }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /**
     * Null when the field shows no error, so a comparison with "Required" then fails.
     */
    private fun error(a: Activity, id: Int) = a.findViewById<EditText>(id).error?.toString()

    /**
     * Opens the drawer item on from, then returns the activity that from started, cast to the
     * caller's T.
     */
    private fun <T : Activity> open(from: Activity, item: Int): T = AppDriver.openDrawerItem(from, item).let { AppDriver.next(from) }

    /**
     * Waits until the latest toast is exactly text; the expected text is also the assertion
     * message, so a failure names the toast that never came.
     */
    private fun toast(text: String) = assertTrue(text, AppDriver.idleUntil { ShadowToast.getTextOfLatestToast() == text })

    /**
     * single fails the test if no member, or more than one member, has that UserName.
     */
    private fun member(userName: String) = server.table("members").single { it.getString("UserName") == userName }

    @Test fun signInWithPasswordFillsDrawerSavesUserAndRestartRestoresIt() {
        // Android 15 gives ordinary apps no device id or serial, though they hold the phone-state permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val maps = toMap()
        assertTrue(AppDriver.signIn(maps, "demo", "demo123"))
        assertEquals("Nguyen Van Demo demo@example.com", header(maps))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The saved user holds no currency id among its five comma-separated values.
        assertEquals("1,Nguyen Van Demo,demo@example.com,0912345678,demo", prefs.getString("pref_user", ""))
        // The login row records the Robolectric device id with an empty IMEI, and the devices row
        // records an empty serial and IMEI.
        assertEquals("robolectric-device" to "", server.table("logins").last().let { it.getString("DeviceId") to it.getString("IMEI") })
        assertEquals("" to "", server.table("devices").last().let { it.getString("SERIAL_NUMBER") to it.getString("IMEI") })
        // Restart: nothing in memory, the queue rebuilt from the stored preferences.
        EstateManager.user = null
        VolleyNetwork.setRequestQueue(app)
        val again = AppDriver.launchToMap()
        assertEquals("Nguyen Van Demo demo@example.com", header(again))
        // If the call fails, answer holds the error string, and the cast to JSONArray below fails
        // the test instead of the length check.
        var answer: Any? = null
        VolleyNetwork.newPostJsonRequest(again, Constants.SERVER_URL + "GetLogLoginsAll", JSONObject(), object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) { answer = result }
            override fun onError(error: String) { answer = error }
        })
        // The callback runs on the main looper, so the test idles it until answer is set.
        AppDriver.idleUntil { answer != null }
        assertEquals(2, (answer as JSONArray).length())
    }

    @Test fun signInRefusesEmptyFieldsAndWrongPassword() {
        val maps = toMap()
        val s = open<SignInActivity>(maps, R.id.nav_sign_in)
        click(s, R.id.sign_in_button)
        // With both fields empty, only the user name is marked; the password is marked on the next
        // try, once a user name is filled in.
        assertEquals("Required", error(s, R.id.username_edit_text))
        fill(s, R.id.username_edit_text to "demo")
        click(s, R.id.sign_in_button)
        assertEquals("Required", error(s, R.id.password_edit_text))
        fill(s, R.id.password_edit_text to "demo12")
        click(s, R.id.sign_in_button)
        toast("Wrong user name or password.")
        // A refused sign-in leaves the screen open and no user in EstateManager.
        assertFalse(s.isFinishing)
        assertNull(EstateManager.user)
    }

    @Test fun googleAndFacebookSignInAKnownEmailAndOfferSignUpForAnUnknownOne() {
        val maps = toMap()
        var s = open<SignInActivity>(maps, R.id.nav_sign_in)
        fun google(result: Int = Activity.RESULT_OK) {
            // Clicks the button inside the Google sign-in view, then hands back the given result
            // code, with no data, for the activity that click started.
            s.findViewById<ViewGroup>(R.id.sign_in_button_google).getChildAt(0).performClick()
            shadowOf(s).receiveResult(shadowOf(s).nextStartedActivity, result, null)
        }
        // No account has been set with signInAs yet, so this try ends in the failure toast.
        google()
        toast("Google sign-in failed")
        GoogleSignIn.signInAs("anh@example.com", "Anh", "Nguyen")
        // An e-mail with no member opens SignUpActivity prefilled: the full name puts the third
        // signInAs argument before the second ("Nguyen Anh"), and the e-mail also fills the user
        // name.
        google()
        val up = AppDriver.next<SignUpActivity>(s)
        assertEquals(listOf("Nguyen Anh", "anh@example.com", "anh@example.com"),
            listOf(R.id.full_name_edit_text, R.id.email_edit_text, R.id.username_edit_text).map { up.findViewById<EditText>(it).text.toString() })
        GoogleSignIn.signInAs("lan@example.com", "Lan", "Tran")
        google()
        assertTrue(AppDriver.idleUntil { s.isFinishing })
        assertEquals("Tran Thi Lan lan@example.com", header(maps))
        AppDriver.openDrawerItem(maps, R.id.nav_sign_out)
        s = open(maps, R.id.nav_sign_in)
        // Leaving the chooser does not sign in the account Google still holds from before.
        ShadowToast.reset()
        google(Activity.RESULT_CANCELED)
        toast("Google sign-in failed")
        assertNull(EstateManager.user)
        click(s, R.id.sign_in_button_facebook)
        // Before LoginButton.signInAs is called, the Facebook button gives this failure toast.
        toast("Loi dang nhap facebook 1")
        LoginButton.signInAs("42", "Minh", "Le", "minh@example.com")
        click(s, R.id.sign_in_button_facebook)
        assertTrue(AppDriver.idleUntil { s.isFinishing })
        assertEquals("Le Van Minh minh@example.com", header(maps))
        // The Facebook sign-in is logged by the server under member 3.
        assertEquals("3", server.table("logins").last().getString("MemberId"))
    }

    @Test fun signUpThenSignInChangePasswordAndUpdateProfile() {
        val maps = toMap()
        val up = open<SignUpActivity>(maps, R.id.nav_sign_up)
        fill(up, R.id.full_name_edit_text to "Vo Thi Mai", R.id.email_edit_text to "mai@example.com", R.id.phone_number_edit_text to "0911000222",
            R.id.username_edit_text to "mai", R.id.password_edit_text to "mai12345", R.id.re_password_edit_text to "mai12345")
        click(up, R.id.sign_up_button)
        // Success is shown by sign_up_ok_layout becoming visible on the same screen.
        assertTrue(AppDriver.idleUntil { up.findViewById<View>(R.id.sign_up_ok_layout).isShown })
        assertTrue(AppDriver.signIn(maps, "mai", "mai12345"))
        assertEquals("Vo Thi Mai mai@example.com", header(maps))
        val change = open<ChangePassActivity>(maps, R.id.nav_change_pass)
        fill(change, R.id.old_password_edit_text to "mai12345", R.id.new_password_edit_text to "new12345", R.id.re_new_password_edit_text to "new12345")
        click(change, R.id.change_button)
        assertTrue(AppDriver.idleUntil { change.isFinishing })
        val info = open<UserInfoActivity>(maps, R.id.nav_my_info)
        // The profile screen shows the phone number entered at sign-up.
        assertEquals("0911000222", info.findViewById<EditText>(R.id.phone_number_edit_text).text.toString())
        fill(info, R.id.full_name_edit_text to "Vo Mai", R.id.phone_number_edit_text to "0911000333")
        click(info, R.id.update_button)
        toast("Information updated")
        assertEquals("Vo Mai mai@example.com", header(maps))
        // The update reaches the server's member row as FullName and Tel.
        assertEquals("Vo Mai 0911000333", member("mai").let { it.getString("FullName") + " " + it.getString("Tel") })
        AppDriver.openDrawerItem(maps, R.id.nav_sign_out)
        // Signing in with the new password shows the change made on the change-password screen was
        // stored.
        assertTrue(AppDriver.signIn(maps, "mai", "new12345"))
    }

    @Test fun signUpChecksItsFormAndRefusesATakenUserName() {
        val up = open<SignUpActivity>(toMap(), R.id.nav_sign_up)
        click(up, R.id.sign_up_button)
        assertEquals("Required", error(up, R.id.full_name_edit_text))
        fill(up, R.id.full_name_edit_text to "Demo Two", R.id.email_edit_text to "demo2@example")
        click(up, R.id.sign_up_button)
        // "demo2@example" has no dot after the @ and is refused with a toast rather than a field
        // error.
        toast("Invalid e-mail")
        fill(up, R.id.email_edit_text to "demo2@example.com", R.id.username_edit_text to "demo", R.id.password_edit_text to "abc12345",
            R.id.re_password_edit_text to "abc1234")
        click(up, R.id.sign_up_button)
        // Mismatched passwords are marked on the repeat field, and nothing is sent.
        assertEquals("Passwords do not match", error(up, R.id.re_password_edit_text))
        fill(up, R.id.re_password_edit_text to "abc12345")
        click(up, R.id.sign_up_button)
        // A taken user name is refused by the server, and its message is shown as the toast text.
        toast("The user name \"demo\" is already taken.")
        assertEquals(4, server.table("members").size)
    }

    @Test fun forgotPasswordNeedsAMatchingPairAndChangePasswordTheOldOne() {
        val maps = toMap()
        val forgot = open<ForgetPassActivity>(maps, R.id.nav_forget_pass)
        fill(forgot, R.id.phone_number_edit_text to "0987654321", R.id.email_edit_text to "demo@example.com")
        click(forgot, R.id.recover_password_button)
        toast("No member has this phone number and e-mail address.")
        fill(forgot, R.id.email_edit_text to "lan@example.com")
        click(forgot, R.id.recover_password_button)
        assertTrue(AppDriver.idleUntil { forgot.isFinishing })
        // Recovery leaves demo's own password unchanged, so demo123 still signs in.
        assertTrue(AppDriver.signIn(maps, "demo", "demo123"))
        val change = open<ChangePassActivity>(maps, R.id.nav_change_pass)
        fill(change, R.id.old_password_edit_text to "demo123", R.id.new_password_edit_text to "x1", R.id.re_new_password_edit_text to "x2")
        click(change, R.id.change_button)
        // On this screen, mismatched new passwords give a toast rather than a field error.
        toast("Passwords do not match")
        fill(change, R.id.old_password_edit_text to "wrong", R.id.re_new_password_edit_text to "x1")
        click(change, R.id.change_button)
        // With matching new passwords, the wrong old password is refused by the server.
        toast("The old password is wrong.")
        assertFalse(change.isFinishing)
        // Neither refused attempt changed demo's stored password.
        assertEquals("demo123", member("demo").getString("Password"))
    }
}
