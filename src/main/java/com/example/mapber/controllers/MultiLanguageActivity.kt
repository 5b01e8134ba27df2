package com.example.mapber.controllers

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.example.mapber.utils.LocaleHelper

/**
 * Base of every screen: applies the language saved through LocaleHelper before the screen's
 * resources are used.
 */
abstract class MultiLanguageActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Only a saved choice is applied. LocaleHelper.onCreate(context) alone would store the
        // device language when none is saved, and MainActivity would then skip the first-run
        // language choice.
        if (LocaleHelper.getLanguageId(newBase) != 0) {
            LocaleHelper.onCreate(newBase, "")
        }
        // The saved locale is applied to newBase before it is attached, so every resource this
        // screen reads is in the chosen language.
        super.attachBaseContext(newBase)
    }
}
