/*
 * Displays a grid of video cells from a list of URIs and, when enabled by argument, opens
 * PhotoVideoActivity on touch. Callers append sources through addUris or addUrls, which both grow
 * the uris list and refresh the grid; VideoAdapter reads that same list for its count and its
 * cells. The adapter is built in onCreate and attached to the GridView in onCreateView, so it
 * exists before any view is created.
 */
package com.example.mapber.controllers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.example.mapber.Constants
import com.example.mapber.R

class VideoFragment : Fragment() {

    private lateinit var adapter: BaseAdapter
    /**
     * Read once from the arguments; false when the argument or the whole bundle is missing.
     */
    private var enableShow = false
    val uris = ArrayList<Uri>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableShow = arguments?.getBoolean(Constants.ARG_ENABLE_SHOW) ?: false
        // activity!! throws if the fragment is not attached when onCreate runs.
        adapter = VideoAdapter(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_photo, container, false)
        val gridView = view.findViewById<GridView>(R.id.grid_view)
        gridView.adapter = adapter
        return view
    }

    fun addUris(list: List<Uri>) {
        // An empty list leaves uris untouched and skips the grid refresh.
        if (list.isNotEmpty()) {
            uris.addAll(list)
            adapter.notifyDataSetChanged()
        }
    }

    fun addUrls(list: List<String>) {
        if (list.isNotEmpty()) {
            for (url in list) {
                // Strings are parsed without checks, so any text becomes a Uri.
                uris.add(Uri.parse(url))
            }
            adapter.notifyDataSetChanged()
        }
    }

    inner class VideoAdapter(private val mContext: Context) : BaseAdapter() {

        override fun getCount() = uris.size

        /**
         * Cells are built from position alone, so getItem and getItemId carry no data.
         */
        override fun getItem(position: Int): Void? = null

        override fun getItemId(position: Int) = 0L

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val videoView = if (convertView != null) {
                convertView as VideoView
            } else {
                val vv = VideoView(mContext)
                // New cells are 256 by 256 pixels; recycled cells keep the size they already have.
                vv.layoutParams = ViewGroup.LayoutParams(256, 256)
                vv
            }
            // A recycled cell gets this position's video and touch index as well
            videoView.setVideoURI(uris[position])
            // seekTo takes milliseconds, so the view is positioned 100 ms into the clip.
            videoView.seekTo(100)

            if (enableShow) {
                videoView.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent): Boolean {
                        when (event.action) {
                            // Only a press starts the viewer; it receives every URI as a string
                            // plus this cell's index, so touching the third cell sends index 2.
                            // Returning true consumes the press, while other actions return false.
                            MotionEvent.ACTION_DOWN -> {
                                val urls = ArrayList<String>()
                                for (uri in uris) {
                                    urls.add(uri.toString())
                                }
                                val intent = Intent(activity, PhotoVideoActivity::class.java)
                                intent.putExtra(PhotoVideoActivity.EXTRAS_VIDEO_INDEX, position)
                                intent.putStringArrayListExtra(PhotoVideoActivity.EXTRAS_URLS, urls)
                                startActivity(intent)
                                return true
                            }
                        }
                        return false
                    }
                })
            }
            return videoView
        }
    }
}
