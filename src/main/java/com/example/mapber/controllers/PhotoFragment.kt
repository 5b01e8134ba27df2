/*
 * Shows a grid of photo cells, each either a remote URL loaded through Picasso or an in-memory
 * Bitmap, all kept in the shared items list that the inner adapter reads by position. Callers
 * append entries with addUrls or addBitmaps, which refresh the grid. When the enable-show argument
 * is true, tapping a cell opens PhotoVideoActivity with every entry's URL and the tapped position.
 */
package com.example.mapber.controllers

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.example.mapber.R
import com.squareup.picasso.Picasso

class PhotoFragment : Fragment() {
    private lateinit var adapter: BaseAdapter
    private var enableShow = false
    /**
     * Each Pair has one non-null side, first for a URL and second for a bitmap, and list order is
     * grid order.
     */
    private val items = mutableListOf<Pair<String?, Bitmap?>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle or key gives false, so the grid is not clickable.
        enableShow = arguments?.getBoolean(ARG_ENABLE_SHOW) ?: false
        // The adapter exists only from here on, so calling addUrls or addBitmaps before onCreate
        // throws UninitializedPropertyAccessException.
        adapter = PhotoAdapter(activity!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_photo, container, false)
        val gridView = view.findViewById<GridView>(R.id.grid_view)
        gridView.adapter = adapter
        if (enableShow) {
            gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                    // Bitmap entries add null, so indexes stay aligned with grid positions: items
                    // [URL A, bitmap, URL B] give [A, null, B], and tapping position 2 opens B.
                    val urls = mutableListOf<String?>()
                    for (pair in items) {
                        urls.add(pair.first)
                    }
                    val intent = Intent(activity, PhotoVideoActivity::class.java)
                    intent.putExtra(PhotoVideoActivity.EXTRAS_PHOTO_INDEX, position)
                    intent.putStringArrayListExtra(PhotoVideoActivity.EXTRAS_URLS, urls as ArrayList<String>)
                    startActivity(intent)
                }
            }
        }
        return view
    }

    fun addUrls(urls: List<String>) {
        // An empty list changes nothing and skips the refresh.
        if (urls.isNotEmpty()) {
            for (url in urls) {
                items.add(Pair(url, null))
            }
            adapter.notifyDataSetChanged()
        }
    }

    fun addBitmaps(bitmaps: List<Bitmap>) {
        if (bitmaps.isNotEmpty()) {
            for (bm in bitmaps) {
                items.add(Pair(null, bm))
            }
            adapter.notifyDataSetChanged()
        }
    }

    inner class PhotoAdapter(private val context: Context) : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = null
        override fun getItemId(position: Int) = 0L
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // convertView is not reused, so each call builds a new fixed 256 by 256 pixel cell.
            val photoView = ImageView(context)
            photoView.layoutParams = ViewGroup.LayoutParams(256, 256)
            photoView.scaleType = ImageView.ScaleType.CENTER_CROP
            val item = items[position]
            // A URL takes precedence over a bitmap, and the placeholder shows until Picasso
            // finishes loading.
            if (item.first != null) {
                Picasso.get().load(item.first)
                    .placeholder(R.drawable.place_holder)
                    .fit().centerInside().into(photoView)
            } else if (item.second != null) {
                photoView.setImageBitmap(item.second)
            }
            return photoView
        }
    }

    companion object {
        const val ARG_ENABLE_SHOW = "arg_enable_show"
    }
}
