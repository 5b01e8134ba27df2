/*
 * Shows one broker's full details, received as an intent extra, and renders the HTML profile text
 * with inline images loaded by Picasso. onCreate fills the views and passes this activity as the
 * Html.ImageGetter. For each image source, getDrawable returns a LevelListDrawable that shows the
 * placeholder at level 0 and switches to the downloaded bitmap at level 1. Each Picasso Target is
 * kept in targets for the life of the screen.
 */
package com.example.mapber.controllers

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.os.Bundle
import android.text.Html
import android.widget.ImageView
import android.widget.TextView
import com.example.mapber.R
import com.example.mapber.models.Broker
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class BrokerDetailActivity : BaseActivity(), Html.ImageGetter {
    /**
     * Holds strong references to the image targets. Entries are never removed, so each image
     * source adds one for the screen's lifetime.
     */
    private val targets = ArrayList<Target>()

    override fun getLayoutResId() = R.layout.activity_broker_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the activity was started without extras, or with a value of another type under
        // EXTRAS_BROKER.
        val broker = intent.extras!!.get(EXTRAS_BROKER) as Broker

        val picture = findViewById<ImageView>(R.id.broker_image_view)
        val fullName =  findViewById<TextView>(R.id.full_name_text_view)
        val phoneNumber = findViewById<TextView>(R.id.phone_number_text_view)
        val email = findViewById<TextView>(R.id.email_text_view)
        val address = findViewById<TextView>(R.id.address_text_view)
        val selfInfo = findViewById<TextView>(R.id.self_info_text_view)

        fullName.text = broker.fullName
        phoneNumber.text = broker.phoneNumber
        email.text = broker.email
        address.text = broker.address
        // Passing this as the image getter makes fromHtml call getDrawable once per img tag while
        // it builds the text.
        selfInfo.text = Html.fromHtml(broker.selfInfo, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH or Html.FROM_HTML_MODE_COMPACT or Html.FROM_HTML_MODE_LEGACY, this, null)
        Picasso.get().load(broker.pictureUrl)
                .placeholder(R.drawable.place_holder)
                .into(picture)
    }

    override fun getDrawable(source: String): Drawable? {
        val listDrawable = LevelListDrawable()
        // This is the Context overload that takes a resource id, not the ImageGetter method. If it
        // returns null, the drawable starts with no level and zero bounds.
        val empty = getDrawable(R.drawable.place_holder)
        if (empty != null) {
            listDrawable.addLevel(0, 0, empty)
            listDrawable.setBounds(0,0, empty.intrinsicWidth, empty.intrinsicHeight)
        }
        // Picasso holds a target weakly, so the screen keeps it until the picture comes
        Picasso.get().load(source)
                .placeholder(R.drawable.place_holder)
                .into(object : Target{
                    // On failure the drawable keeps showing its level-0 placeholder.
                    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {

                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable) {

                    }

                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        val bitmapDrawable = BitmapDrawable(resources, bitmap)
                        listDrawable.addLevel(1, 1, bitmapDrawable)
                        // Bounds take the bitmap's pixel size, so a 400x300 image occupies 400x300
                        // in the text layout.
                        listDrawable.setBounds(0,0, bitmap.width, bitmap.height)
                        listDrawable.setLevel(1)
                        // re-set the text so the loaded image gets drawn
                        val tv = findViewById<TextView>(R.id.self_info_text_view)
                        val text = tv.getText()
                        tv.setText(text)
                    }
                }.also { targets.add(it) })
        return listDrawable
    }

    companion object {
        const val EXTRAS_BROKER = "extras_broker"
    }
}
