/*
 * Shows one estate in four tabbed pages (overview, reviews, photos, videos) and loads it from the
 * server. On creation it first posts a view-count update, and only once that answers, successfully
 * or not, does it fetch the estate and hand the parts to each page fragment. The progress bar
 * hides the pager from the first request until the fetch answers. When the review page reports a
 * new rating, the estate is fetched again, but only the rating totals in the overview are
 * refreshed.
 */
package com.example.mapber.controllers

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.example.mapber.Constants
import com.example.mapber.EstateManager
import com.example.mapber.R
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.Utils
import com.example.mapber.utils.VolleyNetwork
import com.google.android.material.tabs.TabLayout
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EstateDetailActivity : MultiLanguageActivity(), DetailReviewFragment.OnRatingUpdatedListener {

    /**
     * The four page fragments are made with the activity, and the same instances go to the pager
     * and are later filled by getEstate.
     */
    private val overviewFrag = DetailOverviewFragment()
    private val reviewFrag = DetailReviewFragment()
    private val photoFrag = PhotoFragment()
    private val videoFrag = VideoFragment()
    private lateinit var estateId: String
    private lateinit var viewPager: ViewPager
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        // The pages are this activity's own fragment fields, so none is restored from before a
        // recreation: the pager would keep the restored ones and the fields would get the data
        super.onCreate(null)
        // Needs the estate ID as a String extra; with no extras the !! throws, and any other type
        // fails the cast.
        this.estateId = intent.extras!!.get(Constants.EXTRAS_ESTATE_ID) as String
        setContentView(R.layout.activity_estate_detail)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val fragments: ArrayList<Fragment> = ArrayList()
        val titles: ArrayList<String> = ArrayList()
        fragments.add(overviewFrag)
        fragments.add(reviewFrag)
        fragments.add(photoFrag)
        fragments.add(videoFrag)
        titles.add(getString(R.string.overview))
        titles.add(getString(R.string.review))
        titles.add(getString(R.string.photo))
        titles.add(getString(R.string.video))

        val args = Bundle()
        // One Bundle object is shared by both the photo and video fragments.
        args.putBoolean(Constants.ARG_ENABLE_SHOW, true)
        photoFrag.arguments = args
        videoFrag.arguments = args

        viewPager = findViewById(R.id.view_pager)
        // With four pages a limit of 3 keeps every page alive from any position: from page 0,
        // pages 1 to 3 are all within 3, so each fragment can take its data even if never shown.
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = object : FragmentPagerAdapter(
                supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = fragments.size
            override fun getItem(position: Int) = fragments[position]
            override fun getPageTitle(position: Int) = titles[position]
        }

        val tabLayout: TabLayout = findViewById(R.id.tab_layout)
        // Tabs and pages match by index, so selecting tab n shows page n.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position }
        })

        progressBar = findViewById(R.id.progress_bar)
        // Starts the load chain: view-count request first, then getEstate(false) from either of
        // its callbacks.
        updateViewTime()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow closes the screen, and the item is still passed on to the superclass.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called by the review fragment after a rating is sent; refetches the estate so the overview
     * shows the new totals.
     */
    override fun onRated() { getEstate(true) }

    private fun updateViewTime() {
        showProgress(true)
        val url = Constants.SERVER_URL + "UpdateRealEstatesViewTime"
        val jsonRequest = JSONObject()
        // If put fails, the request goes out without an ID.
        try { jsonRequest.put("ID", estateId) }
        catch (e: JSONException) { e.printStackTrace() }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            // The response body is not read; only success or failure matters here.
            override fun onResult(result: JSONArray) { getEstate(false) }
            override fun onError(error: String) {
                showProgress(false)
                MsgUtils.showToast(this@EstateDetailActivity, error, false)
                // The estate is shown though its view was not counted
                getEstate(false) }
        })
    }

    /**
     * With isRating true only the overview's rating count and points are updated; with false all
     * four pages are filled.
     */
    private fun getEstate(isRating: Boolean) {
        val url = Constants.SERVER_URL + "GetRealEstatesById"
        val jsonRequest = JSONObject()

        try { jsonRequest.put("ID", estateId) }
        catch (e: JSONException) { e.printStackTrace() }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                // The screen may have been left (or rotated) before the answer came
                if (isDestroyed) return
                showProgress(false)
                try {
                    // An empty array throws here, and the catch below shows the no-record toast.
                    val jsonObject = result.getJSONObject(0)
                    val estate = Utils.getEstateFromJson(jsonObject)
                    if (isRating) {
                        overviewFrag.updateRating(estate.totalRatings, estate.ratingPoint)
                    }
                    else {
                        overviewFrag.setEstate(estate)
                        reviewFrag.setEstateId(estate.id)
                        photoFrag.addUrls(estate.photoUrls)
                        videoFrag.addUrls(estate.videoUrls)
                        // With no logged-in user the rating bar's visibility is left as it is.
                        if (EstateManager.user != null) {
                            // Owners can't rate their own estate
                            reviewFrag.setRatingBarVisible(
                                    estate.userId != (EstateManager.user!!.id))
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    MsgUtils.showToast(this@EstateDetailActivity, getString(R.string.no_record), false) }
            }

            override fun onError(error: String) {
                // The progress bar is hidden, so the pages stay empty and the error is shown as a
                // toast.
                showProgress(false)
                MsgUtils.showToast(this@EstateDetailActivity, error, false) }
        })
    }

    private fun showProgress(show: Boolean) {
        // INVISIBLE keeps the pager's space in the layout, while the progress bar is removed
        // entirely with GONE.
        viewPager.visibility = if (show) View.INVISIBLE else View.VISIBLE
        progressBar.visibility = if(show) View.VISIBLE else View.GONE
    }
}
