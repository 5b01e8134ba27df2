/*
 * Shows one Version passed in the launching intent: its title as plain text and its description
 * rendered from HTML in compact mode.
 */
package com.example.mapber.controllers

import android.os.Bundle
import android.text.Html
import android.widget.TextView
import com.example.mapber.Constants
import com.example.mapber.R
import com.example.mapber.models.Version

class VersionDetailActivity : BaseActivity() {

    override fun getLayoutResId(): Int = R.layout.activity_version_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the intent has no extras, and the cast fails if the extra is not a Version;
        // VersionActivity's row click puts it under this key.
        val version = intent.extras!!.get(Constants.EXTRAS_VERSION) as Version

        val titleText = findViewById<TextView>(R.id.version_title_text_view)
        titleText.text = version.title

        val descText = findViewById<TextView>(R.id.version_desc_text_view)
        descText.text = Html.fromHtml(version.description, Html.FROM_HTML_MODE_COMPACT)
    }
}
