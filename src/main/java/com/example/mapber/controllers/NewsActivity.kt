/*
 * Shows a paged list of news items with a thumbnail, title and publish date. Further pages load as
 * the list is scrolled, through EndlessRecyclerViewAdapter's load-more listener. getNewsList posts
 * the adapter's current pageIndex and the page size, parses each row with getNews, and passes the
 * list to setLoaded, or null after an error. Tapping a title opens NewsDetailActivity with the
 * whole News item under EXTRAS_NEWS.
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
import com.example.mapber.models.News
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.VolleyNetwork
import com.squareup.picasso.Picasso

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NewsActivity : BaseActivity() {

    /**
     * Assigned in onCreate before the first getNewsList call, which reads its pageIndex.
     */
    private lateinit var newsAdapter: NewsAdapter

    override fun getLayoutResId() = R.layout.activity_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val newsList = ArrayList<News>()
        newsAdapter = NewsAdapter(newsList, recyclerView)
        newsAdapter.setOnLoadMoreListener(object : EndlessRecyclerViewAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                getNewsList(false)
            }
        })

        recyclerView.adapter = newsAdapter

        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

        // Only this first load drives the full-screen progress; pages requested by the adapter
        // pass false.
        getNewsList(true)
    }

    /**
     * The progress shown here is hidden in the callbacks only under the same isFirstTime flag, so
     * each show has one hide.
     */
    private fun getNewsList(isFirstTime: Boolean) {
        if (isFirstTime) {
            showProgress(true)
        }

        val url = Constants.SERVER_URL + "GetNewsAll"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("PAGE_INDEX", newsAdapter.pageIndex.toString())
            jsonRequest.put("PAGE_SIZE", Constants.LIST_PAGE_SIZE)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(this, url, jsonRequest, object : VolleyNetwork.VolleyJsonCallback {
            override fun onResult(result: JSONArray) {
                val newsList = ArrayList<News>()
                // Rows that fail to parse are skipped, so a page can come back shorter than
                // LIST_PAGE_SIZE.
                for (i in 0 until result.length()) {
                    try {
                        val jsonObject = result.getJSONObject(i)
                        val news = getNews(jsonObject)
                        newsList.add(news)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                if (isFirstTime) {
                    showProgress(false)
                }

                newsAdapter.setLoaded(newsList)
            }

            override fun onError(error: String) {
                if (isFirstTime) {
                    showProgress(false)
                }

                // On failure the adapter gets null instead of a list, and the error text is shown
                // in a toast.
                newsAdapter.setLoaded(null)
                MsgUtils.showToast(this@NewsActivity, error, true)
            }
        })
    }

    /**
     * The picture is the FileUrl of the first attachment. An item whose ObjUtilAttachment array is
     * empty throws JSONException at getJSONObject(0) and is dropped by the caller, like a row
     * missing any other key.
     */
    private fun getNews(jsonObject: JSONObject): News {
        val title = jsonObject.getString("Title")
        val description = jsonObject.getString("Description")
        val content = jsonObject.getString("Contents")
        val lastUpdate = jsonObject.getString("PublishDate")

        val imageJsonObject = jsonObject.getJSONArray("ObjUtilAttachment").getJSONObject(0)
        val pictureUrl = imageJsonObject.getString("FileUrl")

        return News(title, description, content, lastUpdate, pictureUrl)
    }

    inner class NewsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val picture = itemView.findViewById<ImageView>(R.id.news_image_view)
        private val title = itemView.findViewById<TextView>(R.id.news_title_text_view)
        private val lastUpdate = itemView.findViewById<TextView>(R.id.news_last_update_text_view)

        fun bindItem(item: News) {
            // The image is resized to 150 × 100 pixels, with the placeholder shown until it loads.
            Picasso.get()
                    .load(item.pictureUrl)
                    .resize(150, 100)
                    .placeholder(R.drawable.place_holder)
                    .into(picture)

            title.text = item.title
            // Only the title is clickable. The listener is set on every bind, so a recycled holder
            // opens the item it now shows.
            title.setOnClickListener {
                val newsDetailActivityIntent = Intent(this@NewsActivity, NewsDetailActivity::class.java)
                newsDetailActivityIntent.putExtra(NewsDetailActivity.EXTRAS_NEWS, item)
                startActivity(newsDetailActivityIntent)
            }

            lastUpdate.text = item.lastUpdate
        }
    }

    /**
     * Gives EndlessRecyclerViewAdapter the row layout and the binding; a position indexes its
     * items directly.
     */
    private inner class NewsAdapter(items: MutableList<News>, recyclerView: RecyclerView) : EndlessRecyclerViewAdapter<News, NewsHolder>(items, recyclerView) {

        override fun delegateOnCreateViewHolder(parent: ViewGroup): NewsHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_news, parent, false)
            return NewsHolder(view)
        }

        override fun delegateOnBindViewHolder(holder: NewsHolder, position: Int) {
            val item = items[position]
            holder.bindItem(item)
        }
    }
}
