/*
 * Lets the user switch the app between two language ids, 1 for the lang_vi button and 2 for
 * lang_en, after a confirmation dialog. onCreate enables only the button for the language not
 * currently in use, and setLanguage hands the chosen id to MainActivity through
 * Constants.EXTRAS_LANG_ID.
 */
package com.example.mapber.controllers

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.example.mapber.Constants
import com.example.mapber.R
import com.example.mapber.utils.LocaleHelper
import com.example.mapber.utils.MsgUtils

class SettingsActivity : BaseActivity() {
    override fun getLayoutResId() = R.layout.activity_settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val langViButton = findViewById<Button>(R.id.lang_vi_button)
        // Enabled only when LocaleHelper reports id 2, so the language already in use can't be
        // picked again; for any id other than 1 or 2, both buttons stay disabled.
        langViButton.isEnabled = LocaleHelper.getLanguageId(this) == 2
        langViButton.setOnClickListener { setLanguage(1, R.string.lang_vi) }

        val langEnButton = findViewById<Button>(R.id.lang_en_button)
        langEnButton.isEnabled = LocaleHelper.getLanguageId(this) == 1
        langEnButton.setOnClickListener { setLanguage(2, R.string.lang_en) }
    }

    /**
     * Nothing happens unless the user confirms. The id is only sent as an intent extra;
     * LocaleHelper is not written here.
     */
    private fun setLanguage(id: Int, stringId: Int) {
        MsgUtils.confirm(
            getSupportFragmentManager(),
            getString(R.string.change_lang_confirm, getString(stringId)),
            getString(R.string.yes),
            getString(R.string.no),
            object: MsgUtils.DialogCallback {
                override fun onHided(isOk: Boolean) {
                    if (isOk) {
                        val intent = Intent(this@SettingsActivity, MainActivity::class.java)
                        intent.putExtra(Constants.EXTRAS_LANG_ID, id)
                        startActivity(intent)
                    }
                }
            }
        )
    }
}
