/*
 * Displays a full-screen swipeable pager of photos or videos from a URL list passed in the
 * launching intent. The mode is chosen by the photo index extra: if it is present, photos are
 * paged; otherwise the video index extra is read and videos are paged. Both inner adapters read
 * the urls list and the inflater that onCreate sets before it attaches an adapter, and the pager
 * then jumps to the requested index. The up button closes the screen.
 */
package com.example.mapber.controllers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.VideoView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.example.mapber.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class PhotoVideoActivity : MultiLanguageActivity() {

    /**
     * Set from a required extra in onCreate, so an intent without it crashes on the non-null
     * assertion.
     */
    private lateinit var urls: ArrayList<String>
    private lateinit var inflater: LayoutInflater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout extend behind the status bar, which is painted black.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorBlack)
        setContentView(R.layout.activity_photo_video)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        inflater = LayoutInflater.from(this)
        val photoVideoViewPager = findViewById<ViewPager>(R.id.photo_video_view_pager)
        // -1 marks a missing photo index, and any other value selects photo mode.
        var position = intent.extras!!.getInt(EXTRAS_PHOTO_INDEX, -1)
        urls = intent.extras!!.getStringArrayList(EXTRAS_URLS)!!

        if (position != -1) {
            title = getString(R.string.photo)
            photoVideoViewPager.adapter = PhotoAdapter()
        } else {
            title = getString(R.string.video)
            // getInt returns 0 when this extra is absent, so video mode then starts on the first
            // page.
            position = intent.extras!!.getInt(EXTRAS_VIDEO_INDEX)
            photoVideoViewPager.adapter = VideoAdapter()
        }

        // Applied after the adapter is attached, because the pager can only move to a page its
        // adapter reports.
        photoVideoViewPager.currentItem = position
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class PhotoAdapter : PagerAdapter() {
        override fun getCount() = urls.size

        /**
         * Each page is keyed by its root view, which instantiateItem returns and destroyItem
         * removes.
         */
        override fun isViewFromObject(view: View, obj: Any) = view == obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = inflater.inflate(R.layout.pager_item_photo, container, false)
            val photoView = view.findViewById<ImageView>(R.id.photo_view)
            val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
            // A target height of 0 keeps the aspect ratio, and onlyScaleDown leaves small images
            // untouched: 4000x3000 becomes 1280x960, while 800x600 stays as it is.
            Picasso.get().load(urls[position])
                .resize(1280, 0).onlyScaleDown()
                .into(photoView, object : Callback {
                    override fun onSuccess() {
                        // Runs only on success; onError does nothing, so after a failed load the
                        // progress bar stays shown.
                        photoView.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                    }

                    override fun onError(e: Exception) {
                    }
                })
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }

    private inner class VideoAdapter : PagerAdapter() {
        override fun getCount() = urls.size

        override fun isViewFromObject(view: View, obj: Any) = view == obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = inflater.inflate(R.layout.pager_item_video, container, false)
            val videoView = view.findViewById<VideoView>(R.id.video_view)
            videoView.setVideoPath(urls[position])
            // Moves the position to 100 ms before any playback starts.
            videoView.seekTo(100)
            // Passing false hides the fast-forward and rewind buttons.
            val mediaController = MediaController(this@PhotoVideoActivity, false)
            mediaController.setAnchorView(videoView)
            videoView.setMediaController(mediaController)
            val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
            // The spinner remains until the video is prepared and ready to play.
            videoView.setOnPreparedListener {
                progressBar.visibility = View.GONE
            }
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }

    companion object {
        const val EXTRAS_URLS = "extras_urls"
        const val EXTRAS_PHOTO_INDEX = "extras_photo_index"
        const val EXTRAS_VIDEO_INDEX = "extras_video_index"
    }
}
