/*
 * Shows the user's wallet balance above two tabbed pages, transaction history and request history.
 * onCreate sets the balance label to a zero placeholder, builds a pager over the two fragments
 * with titles in matching order, links tab selection to the pager page, and then requests the
 * balance. The reply updates both the label and EstateManager.leftMoney.
 */
package com.example.mapber.controllers

import android.os.Bundle
import android.widget.TextView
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

class WalletActivity : BaseActivity() {

    private lateinit var mLeftMoney: TextView
    /**
     * getItem returns these same instances by index, one per page.
     */
    private val mTransFrag = WalletTransactionFragment()
    private val mRequestFrag = WalletRequestFragment()

    override fun getLayoutResId() = R.layout.activity_wallet

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mLeftMoney = findViewById(R.id.money_left_text_view)
        mLeftMoney.text = getString(R.string.money_left_format, "0")

        val fragments = ArrayList<Fragment>()
        val titles = ArrayList<String>()

        fragments.add(mTransFrag)
        fragments.add(mRequestFrag)

        titles.add(getString(R.string.transaction_history))
        titles.add(getString(R.string.request_history))

        val viewPager = findViewById<ViewPager>(R.id.wallet_view_pager)
        // With this behavior only the page on screen is resumed; the other page is not.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

            override fun getPageTitle(position: Int): CharSequence {
                // titles and fragments are filled in the same order, so index 0 is transactions
                // and index 1 is requests.
                return titles[position]
            }
        }

        val tabLayout = findViewById<TabLayout>(R.id.wallet_tab_layout)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Only selection moves the pager; the unselected and reselected callbacks do
                // nothing.
                viewPager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        getLeftMoney()
    }

    private fun getLeftMoney() {
        val url = Constants.SERVER_URL + "GetUserMemberWalletBlance"
        val jsonRequest = JSONObject()
        // The request body is an empty JSON object.
        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                try {
                    // Reads the first element only; an empty array or a missing "BlanceMoney"
                    // throws JSONException, which is caught, leaving the label at its zero
                    // placeholder and EstateManager.leftMoney unchanged.
                    val leftMoney = result.getJSONObject(0).getLong("BlanceMoney")
                    EstateManager.leftMoney = leftMoney
                    mLeftMoney.text = getString(R.string.money_left_format, Utils.toCurrencyString(leftMoney.toString()))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            override fun onError(error: String) {
                MsgUtils.showToast(this@WalletActivity, error, false)
            }
        })
    }

}
