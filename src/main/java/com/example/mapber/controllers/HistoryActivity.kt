/*
 * Shows a paged list of login history records, one row per record with its time, coordinates,
 * device name and IMEI. onCreate attaches a HistoryAdapter to the RecyclerView and asks for the
 * first page. After that, the adapter's load-more listener calls getHistoryList(false) for each
 * further page. Each reply is parsed row by row through getHistory and handed to the adapter's
 * setLoaded, which gets null when the request fails. The page number sent comes from the adapter's
 * pageIndex, so the adapter holds the paging state and this activity only fetches and parses.
 */
package com.example.mapber.controllers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.mapber.Constants
import com.example.mapber.EndlessRecyclerViewAdapter
import com.example.mapber.R
import com.example.mapber.models.History
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.VolleyNetwork

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HistoryActivity : BaseActivity() {

    /**
     * lateinit because getHistoryList reads its pageIndex. It must be assigned in onCreate before
     * the first request goes out.
     */
    private lateinit var adapter: HistoryAdapter

    override fun getLayoutResId() = R.layout.activity_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Starts empty; pages are added later through setLoaded.
        val historyList = ArrayList<History>()
        adapter = HistoryAdapter(historyList, recyclerView)
        adapter.setOnLoadMoreListener(object : EndlessRecyclerViewAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                getHistoryList(false)
            }
        })

        recyclerView.adapter = adapter

        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

        // Only this first call passes true, so only it shows and hides the full-screen progress;
        // later pages come through the load-more listener with false.
        getHistoryList(true)
    }

    /**
     * Posts the adapter's current page index and the fixed page size. The isFirstTime flag decides
     * both whether progress is shown here and whether the callbacks hide it, which keeps every
     * show paired with a hide.
     */
    private fun getHistoryList(isFirstTime: Boolean) {
        if (isFirstTime) {
            showProgress(true)
        }

        val url = Constants.SERVER_URL + "GetLogLoginsAll"
        val jsonRequest = JSONObject()
        try {
            // The page index is sent as a string; the page size is sent as whatever type
            // Constants.LIST_PAGE_SIZE holds.
            jsonRequest.put("PAGE_INDEX", adapter.pageIndex.toString())
            jsonRequest.put("PAGE_SIZE", Constants.LIST_PAGE_SIZE)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                val historyList = ArrayList<History>()
                // A row that fails to parse is logged and skipped, so a delivered page can hold
                // fewer entries than LIST_PAGE_SIZE.
                for (i in 0 until result.length()) {
                    try {
                        val jsonObject = result.getJSONObject(i)
                        val history = getHistory(jsonObject)
                        historyList.add(history)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                if (isFirstTime) {
                    showProgress(false)
                }

                adapter.setLoaded(historyList)
            }

            override fun onError(error: String) {
                if (isFirstTime) {
                    showProgress(false)
                }

                // On failure the adapter gets null instead of a list, and the server's error text
                // is shown in a toast.
                adapter.setLoaded(null)
                MsgUtils.showToast(this@HistoryActivity, error, true)
            }
        })
    }

    /**
     * Throws JSONException if any of the five keys is missing; the caller catches it per row. The
     * place joins latitude and longitude as text, so "10.5" and "106.7" become "(10.5, 106.7)".
     */
    private fun getHistory(jsonObject: JSONObject): History {
        val time = jsonObject.getString("CreateDate")
        val place = "(" + jsonObject.getString("Latitude") + ", " + jsonObject.getString("Longitude") + ")"
        val deviceName = jsonObject.getString("DeviceName")
        val imei = jsonObject.getString("IMEI")

        return History(time, place, deviceName, imei)
    }

    /**
     * Looks up the four text views of one list_item_history row once, so each bind only sets text.
     */
    private inner class HistoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val time = itemView.findViewById<TextView>(R.id.time_text_view)
        private val place = itemView.findViewById<TextView>(R.id.place_text_view)
        private val deviceName = itemView.findViewById<TextView>(R.id.device_name_text_view)
        private val imei = itemView.findViewById<TextView>(R.id.imei_text_view)

        fun bindItem(history: History) {
            time.text = history.time
            place.text = history.place
            deviceName.text = history.deviceName
            imei.text = history.imei
        }
    }

    /**
     * Gives EndlessRecyclerViewAdapter the row layout and the binding. The base class keeps the
     * items list and the paging, and a position indexes items directly.
     */
    private inner class HistoryAdapter(items: MutableList<History>, recyclerView: RecyclerView) : EndlessRecyclerViewAdapter<History, HistoryHolder>(items, recyclerView) {

        override fun delegateOnCreateViewHolder(parent: ViewGroup): HistoryHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_history, parent, false)
            return HistoryHolder(view)
        }

        override fun delegateOnBindViewHolder(holder: HistoryHolder, position: Int) {
            val item = items[position]
            holder.bindItem(item)
        }
    }
}
