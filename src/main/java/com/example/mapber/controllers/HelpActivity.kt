/*
 * Shows a paged list of help entries fetched from the server's GetGuideLineAll endpoint, with each
 * entry's sub-entries flattened into the same list. onCreate builds the adapter and its load-more
 * listener, then requests the first page; later pages are requested with getList(false) whenever
 * the adapter calls onLoadMore. Each response becomes a flat list of Help items passed to the
 * adapter's setLoaded. Tapping an entry with no sub-entries opens HelpDetailActivity with that
 * entry.
 */
package com.example.mapber.controllers

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.mapber.Constants
import com.example.mapber.EndlessRecyclerViewAdapter
import com.example.mapber.R
import com.example.mapber.models.Help
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.VolleyNetwork
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HelpActivity : BaseActivity() {

    override fun getLayoutResId() = R.layout.activity_list

    private lateinit var helpAdapter: HelpAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)

        // Set layout manager
        recyclerView.layoutManager = LinearLayoutManager(this)

        val list = ArrayList<Help>()
        helpAdapter = HelpAdapter(list, recyclerView)
        // Later pages pass false, so they load without the full-screen progress indicator.
        helpAdapter.setOnLoadMoreListener(object : EndlessRecyclerViewAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                getList(false)
            }
        })
        recyclerView.adapter = helpAdapter

        val dividerItemDecoration = DividerItemDecoration(this, RecyclerView.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

        // Load the first page
        getList(true)
    }

    /**
     * isFirstTime only controls the progress indicator, and the page to fetch comes from
     * helpAdapter.pageIndex. That is why onCreate calls this only after helpAdapter is assigned.
     */
    private fun getList(isFirstTime: Boolean) {
        if (isFirstTime) {
            showProgress(true)
        }

        val url = Constants.SERVER_URL + "GetGuideLineAll"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("PAGE_INDEX", helpAdapter.pageIndex.toString())
            jsonRequest.put("PAGE_SIZE", Constants.LIST_PAGE_SIZE)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {

                val items = ArrayList<Help>()

                val size = result.length()
                // When the server returns an empty array this range is empty, so an empty list is
                // still passed to setLoaded.
                for (i in 0..size - 1) {
                    try {
                        val jsonObject = result.getJSONObject(i)
                        val item = getItem(jsonObject)
                        items.add(item)

                        // Children are added right after their parent: a parent with two children
                        // gives [parent, child, child], with parent.childrenCount = 2 and level 2
                        // on both children. If this key is missing, the parent is already in items
                        // but gets no children.
                        val arrayLevel = jsonObject.getJSONArray("ObjGuideLine")
                        if (arrayLevel.length() > 0) {
                            // childrenCount is set before any child is parsed. If a child fails,
                            // the earlier children stay in the list and the count still equals the
                            // full array length.
                            item.childrenCount = arrayLevel.length()
                            for (j in 0..arrayLevel.length() - 1) {
                                val childItem = getItem(arrayLevel.getJSONObject(j))
                                childItem.level = 2
                                items.add(childItem)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
                if (isFirstTime) {
                    showProgress(false)
                }
                helpAdapter.setLoaded(items)
            }

            override fun onError(error: String) {
                if (isFirstTime) {
                    showProgress(false)
                }
                // On error the adapter gets null instead of a list.
                helpAdapter.setLoaded(null)
                MsgUtils.showToast(this@HelpActivity, error, false)
            }
        })
    }

    /**
     * getString throws when a key is missing. The exception reaches the per-element catch in
     * getList, so one bad element is skipped and the rest of the page still loads.
     */
    @Throws(JSONException::class)
    private fun getItem(jsonObject: JSONObject): Help {
        val id = jsonObject.getString("Id")
        val title = jsonObject.getString("Title")
        val content = jsonObject.getString("Content")

        return Help(id, title, content)
    }

    private inner class HelpAdapter(items: MutableList<Help>, recyclerView: RecyclerView) : EndlessRecyclerViewAdapter<Help, HelpAdapter.HelpHolder>(items, recyclerView) {
        override fun delegateOnCreateViewHolder(parent: ViewGroup): HelpHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_help, parent, false)

            return HelpHolder(view)
        }

        /**
         * Padding and the click listener are set on both branches because holders are reused, and
         * otherwise a recycled row would keep the previous item's indent or click action.
         */
        override fun delegateOnBindViewHolder(holder: HelpHolder, position: Int) {
            val item = items[position]

            holder.title.text = item.title

            if (item.level == 2) {
                // setPadding takes pixels, so the indent of level-2 rows is 50 pixels.
                holder.view.setPadding(50, 0, 0, 0)
            } else {
                holder.view.setPadding(0, 0, 0, 0)
            }

            // Only items without sub-entries open the detail screen: all level-2 children, and any
            // parent whose sub-entry array was empty.
            if (item.childrenCount == 0) {
                holder.next.visibility = View.VISIBLE
                holder.view.setOnClickListener {
                    val intent = Intent(this@HelpActivity, HelpDetailActivity::class.java)
                    intent.putExtra(Constants.EXTRAS_HELP, item)
                    startActivity(intent)
                }
            } else {
                holder.next.visibility = View.GONE
                // The empty listener replaces any listener left from an earlier binding of this
                // holder.
                holder.view.setOnClickListener { }
            }
        }

        inner class HelpHolder internal constructor(internal val view: View) : RecyclerView.ViewHolder(view) {
            internal val title: TextView = view.findViewById(R.id.help_title_text_view)
            internal val next: ImageView = view.findViewById(R.id.help_next_image_view)
        }
    }
}
