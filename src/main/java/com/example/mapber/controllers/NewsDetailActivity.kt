/*
 * Shows one news item passed under EXTRAS_NEWS: its title, date and HTML content. The activity
 * serves as the Html.ImageGetter for that content. Each image tag gets a placeholder drawable at
 * once, and the picture replaces it when Picasso delivers it; the text is then set again so the
 * view redraws.
 */
package com.example.mapber.controllers

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.os.Bundle
import android.text.Html
import android.widget.TextView

import com.example.mapber.R
import com.example.mapber.models.News
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class NewsDetailActivity : BaseActivity(), Html.ImageGetter {
    /**
     * Keeps one Target per image for the activity's lifetime, so the weakly held targets are not
     * collected before their pictures arrive.
     */
    private val targets = ArrayList<Target>()

    override fun getLayoutResId() = R.layout.activity_news_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra is required; opening this screen without extras throws here.
        val extras = intent.extras!!
        val news = extras.get(EXTRAS_NEWS) as News

        val title = findViewById<TextView>(R.id.news_title_text_view)
        val lastUpdate = findViewById<TextView>(R.id.news_last_update_text_view)
        val content = findViewById<TextView>(R.id.news_content_text_view)

        title.text = news.title
        lastUpdate.text = news.lastUpdate
        // fromHtml calls getDrawable for each image tag during this call.
        content.text = Html.fromHtml(news.content, Html.FROM_HTML_MODE_COMPACT, this, null)
    }

    /**
     * Returns a LevelListDrawable at level 0 that shows the placeholder at its intrinsic size.
     * When the bitmap loads, it is added at level 1, the bounds grow to the bitmap's pixel size
     * and the level switches. A failed load leaves the placeholder.
     */
    override fun getDrawable(source: String): Drawable {
        val listDrawable = LevelListDrawable()
        getDrawable(R.drawable.place_holder)?.let {
            listDrawable.addLevel(0, 0, it)
            listDrawable.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
        }

        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                val bitmapDrawable = BitmapDrawable(resources, bitmap)
                listDrawable.addLevel(1, 1, bitmapDrawable)
                listDrawable.setBounds(0, 0, bitmap.width, bitmap.height)
                listDrawable.level = 1

                // Re-setting the text makes the TextView redraw with the loaded image
                val tvContent = findViewById<TextView>(R.id.news_content_text_view)
                val text = tvContent.text
                tvContent.text = text
            }

            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {

            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable) {

            }
        }

        // Picasso holds a target weakly, so the screen keeps it until the picture comes
        targets.add(target)
        Picasso.get()
                .load(source)
                .placeholder(R.drawable.place_holder)
                .into(target)

        return listDrawable
    }

    companion object {
        /**
         * Key shared with NewsActivity, which puts the item under it.
         */
        const val EXTRAS_NEWS = "extras_news"
    }
}
