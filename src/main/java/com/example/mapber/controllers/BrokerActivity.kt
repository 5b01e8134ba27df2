/*
 * Shows a paged, endlessly scrolling list of brokers fetched from the server, and opens a detail
 * screen when a row is tapped. onCreate builds the RecyclerView with a BrokerAdapter and asks for
 * the first page. Each later page is requested when the adapter's load-more listener fires.
 * getItems posts the adapter's current pageIndex and the page size, turns each JSON object into a
 * Broker through getItem, and hands the batch to the adapter's setLoaded, or null on error.
 * BrokerHolder fills one row and starts BrokerDetailActivity with the chosen Broker as an extra.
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
import com.example.mapber.models.Broker
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.VolleyNetwork
import com.squareup.picasso.Picasso
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BrokerActivity : BaseActivity() {

    override fun getLayoutResId() = R.layout.activity_list

    /**
     * Set in onCreate before the first getItems call, which reads its pageIndex, so it must exist
     * before any request goes out.
     */
    private lateinit var brokerAdapter: BrokerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        // use a linear layout manager
        recyclerView.layoutManager = LinearLayoutManager(this)

        // specify an adapter
        val items = ArrayList<Broker>()
        brokerAdapter = BrokerAdapter(items, recyclerView)
        // Later pages come through this listener with isFirstTime false, so loads triggered by
        // scrolling never show or hide the full-screen progress.
        brokerAdapter.setOnLoadMoreListener(object : EndlessRecyclerViewAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                getItems(false)
            }
        })
        recyclerView.adapter = brokerAdapter

        val dividerItemDecoration = DividerItemDecoration(this, LinearLayoutManager.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

        // Only this first request shows and hides the progress indicator.
        getItems(true)
    }

    private fun getItems(isFirstTime: Boolean) {
        if (isFirstTime) {
            showProgress(true)
        }
        val url = Constants.SERVER_URL + "GetUserMemberTopAll"
        val jsonRequest = JSONObject()
        try {
            // PAGE_INDEX is sent as a string, while PAGE_SIZE keeps the type of
            // Constants.LIST_PAGE_SIZE. The page number is whatever the adapter holds at the
            // moment of the call.
            jsonRequest.put("PAGE_INDEX", brokerAdapter.pageIndex.toString())
            jsonRequest.put("PAGE_SIZE", Constants.LIST_PAGE_SIZE)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult( result: JSONArray) {
                val items = ArrayList<Broker>()
                for (i in 0 until result.length()) {
                    // A malformed entry is logged and skipped, so a page of 10 objects with one
                    // missing a field still yields 9 brokers instead of failing the whole page.
                    try {
                        val item = getItem(result.getJSONObject(i))
                        items.add(item)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
                if (isFirstTime) {
                    showProgress(false)
                }
                brokerAdapter.setLoaded(items)
            }

            override fun onError( error: String) {
                if (isFirstTime) {
                    showProgress(false)
                }
                // Null tells the adapter the load ended with nothing to add, and the server's
                // error text is then shown as a toast.
                brokerAdapter.setLoaded(null)
                MsgUtils.showToast(this@BrokerActivity, error, false)
            }
        })
    }

    /**
     * Every field is read with getString or getJSONArray, so a missing key throws JSONException
     * and the caller drops that item.
     */
    @Throws(JSONException::class)
    private fun getItem(jsonObject: JSONObject): Broker {
        val fullName = jsonObject.getString("FullName")
        val phoneNumber = jsonObject.getString("Tel")
        val email = jsonObject.getString("Email")
        val address = jsonObject.getString("Address")
        val selfInfo = jsonObject.getString("Profile")
        val jsonArray = jsonObject.getJSONArray("ObjUtilAttachment")
        // With an empty attachment array the picture URL stays at the bare server address;
        // otherwise only the first attachment's FileUrl is used.
        var pictureUrl = Constants.SERVER_URL
        if (jsonArray.length() > 0) {
            pictureUrl = jsonArray.getJSONObject(0).getString("FileUrl")
        }
        return Broker(fullName, phoneNumber, email, address, selfInfo, pictureUrl)
    }

    inner class BrokerHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private val picture: ImageView = view.findViewById(R.id.broker_image_view)
        private val fullName: TextView = view.findViewById(R.id.full_name_text_view)
        private val phoneNumber: TextView = view.findViewById(R.id.phone_number_text_view)
        private val email: TextView = view.findViewById(R.id.email_text_view)
        private val address: TextView = view.findViewById(R.id.address_text_view)

        internal fun bindItem(item: Broker) {
            // A width of 0 with a height of 100 lets Picasso scale the image to 100 pixels high
            // while keeping its aspect ratio. The placeholder shows until the image arrives.
            Picasso.get().load(item.pictureUrl)
                    .resize(0, 100)
                    .placeholder(R.drawable.place_holder)
                    .into(picture)
            fullName.text = item.fullName
            phoneNumber.text = item.phoneNumber
            email.text = item.email
            address.text = item.address
            // The listener is replaced on each bind, so a recycled row always opens the broker it
            // currently shows.
            view.setOnClickListener {
                val intent = Intent(this@BrokerActivity, BrokerDetailActivity::class.java)
                intent.putExtra(BrokerDetailActivity.EXTRAS_BROKER, item)
                startActivity(intent)
            }
        }
    }

    private inner class BrokerAdapter(items: MutableList<Broker>, recyclerView: RecyclerView) : EndlessRecyclerViewAdapter<Broker, BrokerHolder>(items, recyclerView) {
        override fun delegateOnBindViewHolder(holder: BrokerHolder, position: Int) {
            // Reads by adapter position from the list handed to the base adapter's constructor.
            val item = items[position]
            holder.bindItem(item)
        }

        override fun delegateOnCreateViewHolder(parent: ViewGroup): BrokerHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_broker, parent, false)
            return BrokerHolder(view)
        }
    }
}
