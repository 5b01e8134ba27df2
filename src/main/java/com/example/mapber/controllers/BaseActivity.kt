/*
 * Provides a shared activity shell: a toolbar, a navigation drawer, a progress bar, an optional
 * banner ad and a container into which each subclass inflates its own layout. onCreate wires these
 * views first, so the lateinit fields exist only after a subclass has called super.onCreate.
 * Subclasses choose between drawer mode and an up-arrow toolbar through isMenuEnabled, and decide
 * on the banner through isBannerEnabled. Drawer selections either start another activity or act in
 * place, as sign-out and share do, and inflateMenu rebuilds the drawer for the current
 * EstateManager.user.
 */
package com.example.mapber.controllers

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager

import com.example.mapber.Constants
import com.example.mapber.EstateManager
import com.example.mapber.R
import com.example.mapber.utils.Utils
import com.example.mapber.utils.VolleyNetwork
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView

abstract class BaseActivity :
    MultiLanguageActivity(),
    NavigationView.OnNavigationItemSelectedListener {
    /**
     * Assigned in onCreate from activity_base; used by the drawer toggle, by closing the drawer
     * after a selection and by back handling.
     */
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navView: NavigationView
    /**
     * Protected so subclasses can use it with showProgress; it is uninitialised until
     * BaseActivity.onCreate has run.
     */
    protected lateinit var progressBar: ProgressBar
    protected lateinit var rootLayout: ViewGroup

    /**
     * The default false gives a toolbar with an up arrow instead of a drawer toggle; subclasses
     * override it to get the drawer.
     */
    protected open fun isMenuEnabled() = false

    protected open fun isBannerEnabled() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so that it applies when the
        // views are inflated.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar becomes the support action bar before the toggle is built against it and
        // before supportActionBar is read in the else branch.
        setSupportActionBar(toolbar)
        drawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)
        progressBar = findViewById(R.id.progress_bar)

        if (isMenuEnabled()) {
            val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close)
            drawerLayout.addDrawerListener(toggle)
            toggle.syncState()

            navView.setNavigationItemSelectedListener(this)
            // Drawer items and the header are built from the current user each time an activity
            // starts in drawer mode.
            inflateMenu()
        } else {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        rootLayout = findViewById(R.id.root_layout)
        // With attachToRoot true, the subclass layout becomes a child of root_layout, which is the
        // view that showProgress fades in and out.
        layoutInflater.inflate(getLayoutResId(), rootLayout, true)

        if (isBannerEnabled()) {
            findViewById<AdView>(R.id.bannerAdView).loadAd(AdRequest.Builder().build())
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_news ->
                startActivity(Intent(this, NewsActivity::class.java))

            R.id.nav_my_info ->
                startActivity(Intent(this, UserInfoActivity::class.java))

            R.id.nav_search_estate ->
                startActivity(Intent(this, SearchEstateActivity::class.java))

            // putExtra returns the same Intent, so the first run yields the intent with the flag
            // set and the second run starts it.
            R.id.nav_my_estates ->
                Intent(this, EstateActivity::class.java).run {
                    putExtra(Constants.EXTRAS_MY_ESTATES, true)
                }.run {
                    startActivity(this)
                }

            R.id.nav_fav_estates ->
                Intent(this, EstateActivity::class.java).run {
                    putExtra(Constants.EXTRAS_FAV_ESTATES, true)
                }.run {
                    startActivity(this)
                }

            R.id.nav_estate_list ->
                startActivity(Intent(this, EstateActivity::class.java))

            R.id.nav_potential_broker ->
                startActivity(Intent(this, BrokerActivity::class.java))

            R.id.nav_my_history ->
                startActivity(Intent(this, HistoryActivity::class.java))

            R.id.nav_sign_in ->
                startActivity(Intent(this, SignInActivity::class.java))

            R.id.nav_sign_up ->
                startActivity(Intent(this, SignUpActivity::class.java))

            R.id.nav_forget_pass ->
                startActivity(Intent(this, ForgetPassActivity::class.java))

            R.id.nav_change_pass ->
                startActivity(Intent(this, ChangePassActivity::class.java))

            R.id.nav_sign_out -> {
                // Signing out clears the in-memory user and the session and overwrites the stored
                // user with an empty string rather than removing the key.
                EstateManager.user = null
                VolleyNetwork.clearSession()
                EstateManager.refreshMenu()
                PreferenceManager.getDefaultSharedPreferences(this).edit().run {
                    putString(Constants.PREF_USER, "")
                    apply()
                }
            }

            R.id.nav_digital_wallet ->
                startActivity(Intent(this, WalletActivity::class.java))

            R.id.nav_settings ->
                startActivity(Intent(this, SettingsActivity::class.java))

            R.id.nav_feedback ->
                startActivity(Intent(this, FeedbackActivity::class.java))

            R.id.nav_share_app -> {
                // The formatted address fills both format arguments of app_share_text, and the
                // HTML is reduced to plain text before it is shared.
                val url = String.format("http://%1\$s/", Constants.LOCAL_HOST)
                Utils.share(this, getString(R.string.app_share_subject),
                    Html.fromHtml(getString(R.string.app_share_text, url, url),
                        Html.FROM_HTML_MODE_COMPACT).toString())
            }

            R.id.nav_app_version ->
                startActivity(Intent(this, VersionActivity::class.java))

            R.id.nav_help ->
                startActivity(Intent(this, HelpActivity::class.java))
        }

        // Reached for every item, including sign-out and share, which start no activity, so the
        // drawer always closes and the selection is always reported as handled.
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only in non-drawer mode is the home button shown as an up arrow, and this closes the
        // activity; the result of super is still returned.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START)
        else
            super.onBackPressed()
    }

    /**
     * Swaps the content and the spinner. Each view's visibility is set at once, its alpha is then
     * animated over the system short duration, and the end listener sets the same visibility
     * again. For example, show = true hides rootLayout and fades its alpha to 0, while progressBar
     * becomes visible and fades to alpha 1.
     */
    protected fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        rootLayout.visibility = if (show) View.GONE else View.VISIBLE
        rootLayout.animate().setDuration(shortAnimTime.toLong())
            .alpha((if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    rootLayout.visibility = if (show) View.GONE else View.VISIBLE
                }
            })

        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        progressBar.animate().setDuration(shortAnimTime.toLong())
                .alpha((if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        progressBar.visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
    }

    protected fun inflateMenu() {
        // The menu is cleared first, so repeated calls, such as after sign-in or sign-out, replace
        // the items instead of adding to them.
        navView.menu.clear()
        if (EstateManager.user != null) {
            navView.inflateMenu(R.menu.main_drawer_signed_in)
            // Only the first header view is read; it must hold the name, email and header layout
            // ids that are looked up here.
            navView.getHeaderView(0).run {
                findViewById<TextView>(R.id.user_full_name_text_view).run {
                    text = EstateManager.user!!.fullName
                }
                findViewById<TextView>(R.id.user_email_text_view).run {
                    text = EstateManager.user!!.email
                }
                findViewById<LinearLayout>(R.id.nav_header_layout).run {
                    setOnClickListener {
                        startActivity(Intent(this@BaseActivity, UserInfoActivity::class.java))
                    }
                }
            }
        } else {
            navView.inflateMenu(R.menu.main_drawer_unsigned_in)
            // The signed-out branch blanks the name and email and removes the click listener, so
            // nothing from an earlier signed-in header remains.
            navView.getHeaderView(0).run {
                findViewById<TextView>(R.id.user_full_name_text_view).run { text = "" }
                findViewById<TextView>(R.id.user_email_text_view).run { text = "" }
                findViewById<LinearLayout>(R.id.nav_header_layout).run { setOnClickListener(null) }
            }
        }
    }

    /**
     * Returns the layout that onCreate inflates into root_layout; every subclass must supply one.
     */
    protected abstract fun getLayoutResId(): Int
}
