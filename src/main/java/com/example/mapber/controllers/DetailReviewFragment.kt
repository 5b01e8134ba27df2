/*
 * Shows the reviews of one estate, filters them by search text, and lets a signed-in user add a
 * review or rate the estate. setEstateId starts getReviewList(true), which resets the lists and
 * loads the first page; the endless adapter then asks for later pages through
 * getReviewList(false). Every loaded page is kept in reviews, and the adapter shows either that
 * list or a filtered part of it. ReviewAskFragment reaches back through its target fragment to
 * addReview, and a confirmed rating goes to rateEstate, which tells the hosting activity.
 * setEstateId and setRatingBarVisible use views made in onCreateView, so they must be called after
 * it.
 */
package com.example.mapber.controllers

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mapber.Constants
import com.example.mapber.EndlessRecyclerViewAdapter
import com.example.mapber.EstateManager
import com.example.mapber.R
import com.example.mapber.models.Review
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.VolleyNetwork
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DetailReviewFragment : Fragment() {
    /**
     * Stays null until setEstateId is called; until then getReviewList returns at once and the
     * avatar click does nothing.
     */
    private var estateId: String? = null
    /**
     * Holds every review loaded across all pages, unfiltered; searchReview always filters from
     * this list, never from what the adapter shows.
     */
    private val reviews = ArrayList<Review>()
    /**
     * The hosting activity; the unchecked cast in onCreate throws ClassCastException if the
     * activity does not implement the listener.
     */
    private lateinit var callback: OnRatingUpdatedListener

    private lateinit var rootLayout: View
    private lateinit var progressBar: ProgressBar
    internal lateinit var ratingBar: RatingBar
    private lateinit var reviewAdapter: ReviewAdapter

    /**
     * Last rating the server accepted, starting at 0; the bar is set back to it when the user
     * cancels or the request fails.
     */
    internal var lastRatingStar: Int = 0

    interface OnRatingUpdatedListener {
        fun onRated()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callback = activity as OnRatingUpdatedListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_estate_detail_review, container, false)

        // Setup avatar
        val avatarImageview = rootView.findViewById<ImageView>(R.id.avatar_image_view)
        // Without a user the review entry section is hidden and the avatar gets no click handler,
        // so addReview, which needs the user, cannot be reached from here.
        if (EstateManager.user == null) {
            val myReviewLayout = rootView.findViewById<View>(R.id.my_review_layout)
            myReviewLayout.visibility = View.GONE
        } else {
            avatarImageview.setOnClickListener {
                if (estateId == null || fragmentManager == null) return@setOnClickListener

                val askDialog = ReviewAskFragment()
                // Request code 1 is not read anywhere; the target is set so the dialog can call
                // addReview on this fragment.
                askDialog.setTargetFragment(this, 1)
                askDialog.show(fragmentManager!!, "ReviewAsk")
            }
        }

        // Setup recyclerview
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        reviewAdapter = ReviewAdapter(mutableListOf(), recyclerView)
        // Later pages are loaded without resetting the lists or the page index.
        reviewAdapter.setOnLoadMoreListener(object : EndlessRecyclerViewAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                getReviewList(false)
            }
        })
        recyclerView.adapter = reviewAdapter

        // Setup divider
        val dividerItemDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

        rootLayout = rootView.findViewById(R.id.root_layout)
        progressBar = rootView.findViewById(R.id.progress_bar)

        // Setup rating bar
        ratingBar = rootView.findViewById(R.id.rate_estate_rating_bar)
        // Setting the rating from code (restore or success) also fires this listener with fromUser
        // false, and the early return keeps that from opening another confirm dialog.
        ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { bar, rating, fromUser ->
            if (!fromUser) return@OnRatingBarChangeListener

            // Confirm rating
            MsgUtils.confirm(fragmentManager!!, getString(R.string.rating_confirm, rating.toInt()), getString(R.string.ok), getString(R.string.cancel), object : MsgUtils.DialogCallback {
                override fun onHided(isOk: Boolean) {
                    if (isOk) {
                        // toInt drops any fraction, so a bar value of 3.5 would be sent as 3.
                        rateEstate(rating.toInt())
                    } else {
                        ratingBar.rating = lastRatingStar.toFloat()
                    }
                }
            })
        }

        // Setup search view
        val searchView = rootView.findViewById<SearchView>(R.id.review_search_view)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already runs on every text change.
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                searchReview(s)
                return true
            }
        })

        return rootView
    }

    fun setEstateId(id: String) {
        this.estateId = id
        getReviewList(true)
    }

    fun setRatingBarVisible(visible: Boolean) {
        ratingBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * With isFirst true it clears both lists, sets the page index to 0 and shows the spinner
     * before asking for the first page; with false it asks for the page the adapter's pageIndex
     * names and keeps what is already shown.
     */
    fun getReviewList(isFirst: Boolean) {
        if (estateId == null) return
        if (isFirst) {
            reviews.clear()
            reviewAdapter.clear()
            reviewAdapter.pageIndex = 0
            showProgress(true)
        }

        val url = Constants.SERVER_URL + "GetRealEstatesFeedBackAll"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("RE_REAL_ESTATES_ID", estateId)
            // The page index is sent as a string, the page size as the constant's own type.
            jsonRequest.put("PAGE_INDEX", reviewAdapter.pageIndex.toString())
            jsonRequest.put("PAGE_SIZE", Constants.LIST_PAGE_SIZE)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(activity!!, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override
            fun onResult(result: JSONArray) {
                if (isFirst) showProgress(false)

                val items = mutableListOf<Review>()
                // An entry missing any of the three fields is skipped by the catch, and the rest
                // of the page is still kept.
                for (i in 0 until result.length()) {
                    try {
                        val obj = result.getJSONObject(i)
                        val name = obj.getString("FullName")
                        val date = obj.getString("CreateDate")
                        val content = obj.getString("Content")

                        val review = Review(name, date, content)
                        items.add(review)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }

                reviews.addAll(items)
                // The adapter gets only the new page, while reviews keeps all pages so a later
                // search covers everything loaded.
                reviewAdapter.setLoaded(items)
                // A new page is shown through the search text typed so far
                val query = view?.findViewById<SearchView>(R.id.review_search_view)?.query
                if (!query.isNullOrEmpty()) searchReview(query.toString())
            }

            override fun onError(error: String) {
                if (isFirst) showProgress(false)

                // Null is passed in place of a page, so nothing is added to reviews.
                reviewAdapter.setLoaded(null)
            }
        })
    }

    /**
     * Needs a signed-in user, since the !! on EstateManager.user throws otherwise.
     */
    fun addReview(content: String) {
        showProgress(true)

        val url = Constants.SERVER_URL + "InsertRealEstatesFeedBack"
        val jsonRequest = JSONObject()
        val name = EstateManager.user!!.fullName
        val email = EstateManager.user!!.email
        val phone = EstateManager.user!!.phoneNumber
        try {
            jsonRequest.put("RE_REAL_ESTATES_ID", estateId)
            jsonRequest.put("FULL_NAME", name)
            jsonRequest.put("EMAIL", email)
            jsonRequest.put("TEL", phone)
            jsonRequest.put("CONTENT", content)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(activity!!, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                // The reload from page 0 also hides the spinner shown above, through its isFirst
                // path; the isAdded check skips it once the fragment is detached.
                if (isAdded) getReviewList(true)
            }

            override fun onError(error: String) {
                showProgress(false)
            }
        })
    }

    /**
     * Matches the lowercased query against review content only, not names: "Good" matches "Very
     * good place". An empty query shows all of reviews again. The page index is saved and put back
     * so that filtering does not change which page the next load asks for.
     */
    private fun searchReview(content: String) {
        val pageIndex = reviewAdapter.pageIndex
        reviewAdapter.clear()
        if (content.isEmpty()) {
            reviewAdapter.setLoaded(reviews)
        } else {
            val result = mutableListOf<Review>()
            val search = content.lowercase()
            for (item in reviews) {
                val itemContent = item.content.lowercase()
                if (itemContent.contains(search)) {
                    result.add(item)
                }
            }

            reviewAdapter.setLoaded(result)
        }
        reviewAdapter.pageIndex = pageIndex
    }

    /**
     * On success the accepted point becomes lastRatingStar and the bar shows it; on error the bar
     * goes back to the previous value and the error text is shown.
     */
    internal fun rateEstate(point: Int) {
        showProgress(true)

        val url = Constants.SERVER_URL + "InsertRealEstatesFeedBackRating"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("EVALUATION_POINT", point.toString())
            jsonRequest.put("RE_REAL_ESTATES_ID", estateId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(activity!!, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                // The screen may have been left before the answer came
                if (!isAdded) return
                showProgress(false)
                MsgUtils.showToast(activity!!, getString(R.string.rating_success), false)

                lastRatingStar = point
                // This set comes from code, so the change listener returns early and no confirm
                // dialog opens.
                ratingBar.rating = lastRatingStar.toFloat()

                // Lets the activity react to a new rating.
                callback.onRated()
            }

            override fun onError(error: String) {
                if (!isAdded) return
                showProgress(false)
                MsgUtils.showToast(activity!!, error, false)
                ratingBar.rating = lastRatingStar.toFloat()
            }
        })
    }

    /**
     * Shows either the content or the spinner, never both.
     */
    private fun showProgress(show: Boolean) {
        rootLayout.visibility = if (show) View.GONE else View.VISIBLE
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Paging and the item list come from the base class; this class only inflates and fills a row.
     */
    private inner class ReviewAdapter(items: MutableList<Review>, recyclerView: RecyclerView) : EndlessRecyclerViewAdapter<Review, ReviewAdapter.ViewHolder>(items, recyclerView) {

        override fun delegateOnCreateViewHolder(parent: ViewGroup): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.list_item_review, parent, false)
            return ViewHolder(view)
        }

        override fun delegateOnBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.nameTextView.text = item.fullName
            holder.dateTextView.text = item.createdDate
            holder.contentTextView.text = item.content
        }

        internal inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val nameTextView: TextView = view.findViewById(R.id.review_name_text_view)
            val dateTextView: TextView = view.findViewById(R.id.review_date_text_view)
            val contentTextView: TextView = view.findViewById(R.id.review_content_text_view)
        }
    }

    /**
     * A nested class with no reference to the outer fragment, so it reaches DetailReviewFragment
     * only through targetFragment.
     */
    class ReviewAskFragment : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val activity = activity!!
            val builder = AlertDialog.Builder(activity)

            builder.setTitle(getString(R.string.review))
                    .setView(R.layout.dialog_review)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.cancel, null)

            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.setOnShowListener {
                // getButton returns the button only after the dialog is shown, which is why this
                // runs in the show listener.
                val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                okButton.setOnClickListener {
                    if (addReview()) {
                        dialog.dismiss()
                    }
                }
            }

            return dialog
        }

        /**
         * Returns false and marks the field when the text has no characters, keeping the dialog
         * open; otherwise it passes the text to the target fragment's addReview and returns true
         * so the dialog closes. The cast throws if the target is not a DetailReviewFragment.
         */
        internal fun addReview(): Boolean {
            val content: EditText = dialog!!.findViewById(R.id.review_content_edit_text)
            if (TextUtils.isEmpty(content.text.toString())) {
                content.error = getString(R.string.field_required)
                return false
            }

            (targetFragment as DetailReviewFragment).addReview(content.text.toString())

            return true
        }
    }
}
