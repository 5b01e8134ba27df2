/*
 * Shows a paged list of application versions in a RecyclerView and opens a detail screen when a
 * row is tapped. onCreate builds the adapter over an empty list, wires its load-more callback to
 * getList(false), and then calls getList(true) for the first page. getList posts the page request,
 * turns each returned JSON object into a Version through getItem, and hands the batch, or null on
 * failure, to the adapter's setLoaded. The page to request is read from the adapter's pageIndex,
 * so the adapter, not this activity, keeps the paging position.
 */
package com.example.mapber.controllers

import android.content.Intent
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
import com.example.mapber.models.Version
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.VolleyNetwork
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VersionActivity : BaseActivity() {

    private lateinit var versionAdapter: VersionAdapter

    override fun getLayoutResId() = R.layout.activity_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val list = ArrayList<Version>()
        // The adapter receives the list, which starts empty; pages reach it only through
        // setLoaded.
        versionAdapter = VersionAdapter(list, recyclerView)
        versionAdapter.setOnLoadMoreListener(object : EndlessRecyclerViewAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                // Later pages pass false, so the full-screen progress indicator appears only for
                // the first load.
                getList(false)
            }
        })
        recyclerView.adapter = versionAdapter

        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

        getList(true)
    }

    /**
     * isFirstTime only controls the progress indicator; the result and error paths both hide it
     * when it was shown, and both end in setLoaded, with null on error.
     */
    private fun getList(isFirstTime: Boolean) {
        if (isFirstTime) {
            showProgress(true)
        }
        val url = Constants.SERVER_URL + "GetApplicationVersionAll"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("CODE", "Android")
            // The page index is sent as a string and is read from the adapter when the request is
            // built.
            jsonRequest.put("PAGE_INDEX", versionAdapter.pageIndex.toString())
            jsonRequest.put("PAGE_SIZE", Constants.LIST_PAGE_SIZE)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                val items = ArrayList<Version>()
                val count = result.length()
                for (i in 0 until count) {
                    // Each object is parsed in its own try, so a malformed one is skipped and the
                    // rest are kept; for example, three objects where the second lacks
                    // "Description" give a batch of two.
                    try {
                        val versionJo = result.getJSONObject(i)
                        val item = getItem(versionJo)
                        items.add(item)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                if (isFirstTime) {
                    showProgress(false)
                }
                versionAdapter.setLoaded(items)
            }

            override fun onError(error: String) {
                if (isFirstTime) {
                    showProgress(false)
                }
                versionAdapter.setLoaded(null)
                MsgUtils.showToast(this@VersionActivity, error, false)
            }
        })
    }

    /**
     * getString throws JSONException when a key is missing, and the loop in onResult catches it;
     * the title is read from the "Verion" key.
     */
    private fun getItem(jsonObject: JSONObject): Version {
        val id = jsonObject.getString("Id")
        val title = jsonObject.getString("Verion")
        val desc = jsonObject.getString("Description")
        return Version(id, title, desc)
    }

    private inner class VersionAdapter(items: MutableList<Version>, recyclerView: RecyclerView)
        : EndlessRecyclerViewAdapter<Version, VersionHolder>(items, recyclerView) {

        override fun delegateOnCreateViewHolder(parent: ViewGroup): VersionHolder {
            val context = parent.context
            val view = LayoutInflater.from(context).inflate(R.layout.list_item_version, parent, false)
            return VersionHolder(view)
        }

        override fun delegateOnBindViewHolder(holder: VersionHolder, position: Int) {
            val item = items[position]
            holder.bindItem(item)
        }
    }

    inner class VersionHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private val title = view.findViewById<TextView>(R.id.version_title_text_view)

        fun bindItem(item: Version) {
            title.text = item.title

            // The listener is set again on every bind, so a recycled holder opens the Version it
            // currently shows, passed whole as an intent extra.
            view.setOnClickListener {
                val intent = Intent(this@VersionActivity, VersionDetailActivity::class.java)
                intent.putExtra(Constants.EXTRAS_VERSION, item)
                startActivity(intent)
            }
        }
    }
}
