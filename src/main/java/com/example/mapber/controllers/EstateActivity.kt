/*
 * Shows a paged list of real estates loaded from the server in one of three modes chosen by intent
 * extras: the user's own estates, favourites, or all estates filtered by the stored search query
 * and an optional type button. getNewIntent sets the mode, title and floating buttons, then
 * getEstateList(true) clears the adapter and asks for the first page. The adapter's load-more
 * callback calls getEstateList(false) to append further pages using adapter.pageIndex. Each
 * response is parsed into Estate objects and passed to adapter.setLoaded; an error passes null and
 * shows a toast. In own-estates mode each row offers edit, whose OK result reloads the list, and
 * delete, which removes the row after the server answers.
 */
package com.example.mapber.controllers

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mapber.Constants
import com.example.mapber.EndlessRecyclerViewAdapter
import com.example.mapber.EstateManager
import com.example.mapber.R
import com.example.mapber.models.Estate
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.Utils
import com.example.mapber.utils.VolleyNetwork
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Observable
import java.util.Observer

class EstateActivity : BaseActivity(), Observer {

    private lateinit var adapter: EstateAdapter
    /**
     * Both flags are read from extras and may both be true; every check tests isMyEstates first,
     * so own-estates mode then wins.
     */
    private var isMyEstates = false
    private var isFavEstates = false
    private lateinit var fabSearch: View
    private lateinit var fabRefresh: View
    /**
     * Empty means no type filter; otherwise this id is sent as CAT_REAL_ESTATES_TYPE_ID with each
     * page request.
     */
    private var selectedTypeId = ""
    /**
     * The type button clicked most recently, kept so its color filter can be cleared when another
     * type is picked.
     */
    private var lastTypeButton: Button? = null

    override fun getLayoutResId() = R.layout.activity_estate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Paired with deleteObserver in onDestroy, so the manager stops notifying this activity
        // once it is gone.
        EstateManager.addObserver(this)

        // RecyclerView
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        // The adapter starts empty; pages are added through setLoaded, and scrolling to the end
        // triggers onLoadMore, which appends the next page.
        adapter = EstateAdapter(arrayListOf(), recyclerView)
        adapter.setOnLoadMoreListener(object : EndlessRecyclerViewAdapter.OnLoadMoreListener{
            override fun onLoadMore() {
                getEstateList(false)
            }
        })
        recyclerView.adapter = adapter

        // Add divider
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

        // Search button
        fabSearch = findViewById(R.id.fab_search)
        fabSearch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@EstateActivity, SearchEstateActivity::class.java)
                startActivity(intent)
            }
        })

        // Refresh button
        fabRefresh = findViewById(R.id.fab_refresh)
        fabRefresh.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Clearing the search query makes the reload unfiltered by search, though a
                // selected type button still filters it.
                EstateManager.searchQuery = ""
                EstateManager.refreshSearch()
                getEstateList(true)
            }
        })

        // Add to linear layout, dynamically
        val layout = findViewById<LinearLayout>(R.id.estate_type_scroll_layout)
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val contextThemeWrapper = ContextThemeWrapper(this, R.style.OverviewButton)

        // The type buttons are built once here from whatever EstateManager.types holds at creation
        // time; they are not rebuilt later.
        for(type in EstateManager.types){
            val button = Button(contextThemeWrapper)
            button.text = type.name
            layout.addView(button, lp)
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // A color filter on the background marks the selected type; clicking again deselects it
                    selectedTypeId = if(button.background.colorFilter == null){
                        button.background.setColorFilter(resources.getColor(android.R.color.transparent, null), PorterDuff.Mode.CLEAR)
                        type.id
                    } else
                        ""

                    // Example: B is selected and A is clicked, so A gets the filter,
                    // selectedTypeId becomes A's id and B's filter is cleared. Clicking A again
                    // gives an empty id, and A's own filter is cleared because the id is empty.
                    if(lastTypeButton != button || selectedTypeId.isEmpty())
                        lastTypeButton?.background?.colorFilter = null
                    lastTypeButton = button

                    // Any change of type reloads from the first page.
                    getEstateList(true)
                }
            })
        }

        // Load data
        getNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // A new intent reruns the mode setup, so the same instance can switch between own,
        // favourite and full lists.
        getNewIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // update recycler view
        if(resultCode == Activity.RESULT_OK){
            getEstateList(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        EstateManager.deleteObserver(this)
    }

    override fun update(o: Observable, arg: Any) {
        // Only REFRESH_MENU is acted on; other integer codes are ignored.
        when(arg as Int){
            EstateManager.REFRESH_MENU -> {
                inflateMenu()
            }
        }
    }

    private fun getNewIntent(intent: Intent) {
        // Get extras
        val extras = intent.extras
        // Without extras the activity falls back to the full list mode.
        if(extras != null){
            isMyEstates = extras.getBoolean(Constants.EXTRAS_MY_ESTATES)
            isFavEstates = extras.getBoolean(Constants.EXTRAS_FAV_ESTATES)
        } else {
            isMyEstates = false
            isFavEstates = false
        }

        // Title
        if(isMyEstates){
            title = getString(R.string.my_estate)
        } else if (isFavEstates){
            title = getString(R.string.fav_estate)
        } else
            setTitle(R.string.estate_list)

        // Hide/show buttons
        if(isMyEstates || isFavEstates){
            fabSearch.visibility = View.GONE
            fabRefresh.visibility = View.GONE
        } else {
            fabSearch.visibility = View.VISIBLE
            fabRefresh.visibility = View.VISIBLE
        }

        // Load data from server
        getEstateList(true)
    }

    private fun getEstateList(isRefresh:Boolean) {
        // Show progress
        if(isRefresh) {
            // A refresh empties the list and resets pageIndex to 0, so the request below asks for
            // the first page; a load-more keeps the index the adapter holds.
            showProgress(true)
            adapter.clear()
            adapter.pageIndex = 0
        }

        // Url
        val url: String =
            if(isMyEstates){
                Constants.SERVER_URL + "GetRealEstatesMyAll"
            } else if (isFavEstates){
                Constants.SERVER_URL + "GetReRealEstesFavouriteAll"
            } else {
                Constants.SERVER_URL + "GetRealEstatesAll"
            }

        // Request post args
        var jsonRequest = JSONObject()
        try {
            // The stored query is a JSON string that becomes the base of the body. The type id and
            // paging keys are then put on top and replace any same-named keys from the query. If a
            // JSONException is thrown, the remaining puts are skipped and the object built so far
            // is sent.
            if(!isMyEstates && !isFavEstates && EstateManager.searchQuery.isNotEmpty())
                jsonRequest = JSONObject(EstateManager.searchQuery)
            if(selectedTypeId.isNotEmpty())
                jsonRequest.put("CAT_REAL_ESTATES_TYPE_ID", selectedTypeId)
            // The page index is sent as a string, while the page size goes as the constant's own
            // type.
            jsonRequest.put("PAGE_INDEX", adapter.pageIndex.toString())
            jsonRequest.put("PAGE_SIZE", Constants.LIST_PAGE_SIZE)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback{
            override fun onResult(result: JSONArray) {
                val estates = ArrayList<Estate>()

                // An item that fails to parse is skipped, so a page may hold fewer estates than
                // the server returned.
                for (i in 0 until result.length()) {
                    // code to read json item i
                    try {
                        // The favourites endpoint uses different field names, so it has its own
                        // parser.
                        val newEstate =
                            if(isFavEstates)
                                getFavEstate(result.getJSONObject(i))
                            else
                                Utils.getEstateFromJson(result.getJSONObject(i))

                        estates.add(newEstate)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }

                // Update list
                // Hide progress
                if(isRefresh)
                    showProgress(false)
                // The parsed page, even an empty one, is handed to the adapter, which adds it to
                // its items.
                adapter.setLoaded(estates)
            }

            override fun onError(error: String) {
                // Hide progress
                if (isRefresh)
                    showProgress(false)
                // Null tells the adapter that loading ended without new items.
                adapter.setLoaded(null)
                MsgUtils.showToast(this@EstateActivity, error, false)
            }
        })
    }

    @Throws(JSONException::class)
    private fun getFavEstate(jsonObject: JSONObject): Estate {
        val id = jsonObject.getString("CatRealEstatesId")
        val cityId = jsonObject.getString("CityId")
        val title = jsonObject.getString("Title")
        val area = jsonObject.getString("Area")
        val price = jsonObject.getString("Price")
        val desc = jsonObject.getString("Description")

        return Estate(id, "", "", "", cityId, "", "", "", title, "", "", "", area, price,
            "", "", desc)
    }

    /**
     * An inner class so rows can read isMyEstates and call showProgress, getString and
     * startActivity on the activity.
     */
    inner class EstateAdapter(items: MutableList<Estate>, recyclerView: RecyclerView) :
        EndlessRecyclerViewAdapter<Estate, EstateAdapter.ViewHolder>(items, recyclerView) {

        inner class ViewHolder(view:View): RecyclerView.ViewHolder(view) {

            val titleTextView: TextView = view.findViewById(R.id.estate_title_text_view)
            val descTextView: TextView = view.findViewById(R.id.estate_desc_text_view)
            val infoTextView: TextView = view.findViewById(R.id.estate_info_text_view)
            val editButton: Button = view.findViewById(R.id.edit_button)
            val deleteButton: Button = view.findViewById(R.id.delete_button)
        }

        override fun delegateOnCreateViewHolder(parent: ViewGroup): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_item_estate, parent, false)
            return ViewHolder(v)
        }

        override fun delegateOnBindViewHolder(holder: ViewHolder, position: Int) {
            // The city name is looked up among the cities of the item's country by cityId.
            val item = items[position]
            val cityName = Utils.getNameFromId(EstateManager.getSpinnerCities(item.countryId), item.cityId)

            holder.titleTextView.text = item.title
            holder.descTextView.text = item.desc
            holder.infoTextView.text = getString(R.string.estate_info_format,
                item.getPriceString(this@EstateActivity), item.area, cityName)

            // Click listener
            holder.titleTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(this@EstateActivity, EstateDetailActivity::class.java)
                    intent.putExtra(Constants.EXTRAS_ESTATE_ID, item.id)
                    startActivity(intent)
                }
            })

            // Edit button
            holder.editButton.visibility = if(isMyEstates) View.VISIBLE else View.GONE
            holder.editButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(this@EstateActivity, SaveEstateActivity::class.java)
                    intent.putExtra(Constants.EXTRAS_ESTATE_ID, item.id)
                    // Request code 0 brings the result back to onActivityResult, which reloads on
                    // RESULT_OK.
                    startActivityForResult(intent, 0)
                }
            })

            // Delete button
            holder.deleteButton.visibility = if(isMyEstates) View.VISIBLE else View.GONE
            holder.deleteButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    MsgUtils.confirm(supportFragmentManager, getString(R.string.delete_confirm), getString(R.string.ok), getString(R.string.cancel), object : MsgUtils.DialogCallback{
                        override fun onHided(isOk: Boolean) {
                            if(isOk) {
                                // Position is the value captured when this row was last bound, and
                                // the estate is deleted only after the dialog is confirmed.
                                deleteEstate(item.id, position)
                            }
                        }
                    })
                }
            })
        }

        /**
         * Posts the estate ID to the delete endpoint. On success it drops the local row at
         * position without reloading from the server; on error the list stays unchanged and the
         * message is shown as a toast.
         */
        fun deleteEstate(id: String, position: Int) {
            // Show progress
            showProgress(true)

            // Url
            val url = Constants.SERVER_URL + "DeleteRealEstates"

            // Request post args
            var jsonRequest = JSONObject()
            try {
                jsonRequest.put("ID", id)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            VolleyNetwork.newPostJsonRequest(this@EstateActivity, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback{
                override fun onResult(result: JSONArray) {
                    // Hide progress
                    showProgress(false)

                    items.removeAt(position)
                    // A full rebind is used rather than a single-item removal, so every remaining
                    // row is bound again with its new position for later deletes.
                    notifyDataSetChanged()
                }

                override fun onError(error: String) {
                    // Hide progress
                    showProgress(false)
                    MsgUtils.showToast(this@EstateActivity, error, false)
                }
            })
        }
    }
}
