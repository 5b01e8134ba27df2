/*
 * Displays one Help entry taken from the launching intent, with its title as plain text and its
 * content rendered from HTML.
 */
package com.example.mapber.controllers

import android.os.Bundle
import android.text.Html
import android.widget.TextView
import com.example.mapber.Constants
import com.example.mapber.R
import com.example.mapber.models.Help

class HelpDetailActivity : BaseActivity() {

    override fun getLayoutResId() = R.layout.activity_help_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The intent must carry extras with a Help under EXTRAS_HELP. Missing extras throw here,
        // and a value of another type fails the cast.
        val extras = intent.extras!!
        val item = extras.get(Constants.EXTRAS_HELP) as Help

        val title: TextView = findViewById(R.id.help_title_text_view)
        val content: TextView = findViewById(R.id.help_content_text_view)

        title.text = item.title

        content.text = Html.fromHtml(item.content, Html.FROM_HTML_MODE_COMPACT)
    }
}
