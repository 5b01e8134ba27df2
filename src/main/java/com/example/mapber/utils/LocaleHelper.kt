/*
 * Keeps one language code in the default shared preferences and writes it on each change. It then
 * points both the JVM default locale and the given context's resources at that code. When nothing
 * is stored, the onCreate overloads fall back to the device language or a caller value and persist
 * that fallback too, so getLanguageId finds it later.
 */
package com.example.mapber.utils

import android.content.Context
import android.content.res.Configuration
import android.util.SparseArray

import androidx.preference.PreferenceManager

import java.util.Locale

//persist the selected app language and apply it to the default locale and resources
object LocaleHelper {

    private const val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"

    /**
     * Maps numeric ids to language codes: 1 is "vi" and 2 is "en". No entry uses 0, which
     * getLanguageId returns when nothing matches.
     */
    private val languages = SparseArray<String>()

    init {
        languages.put(1, "vi")
        languages.put(2, "en")
    }

    fun onCreate(context: Context) {
        val lang = getPersistedData(context, Locale.getDefault().language)
        setLanguage(context, lang)
    }

    fun onCreate(context: Context, defaultLanguage: String) {
        val lang = getPersistedData(context, defaultLanguage)
        setLanguage(context, lang)
    }

    fun getLanguageId(context: Context): Int {
        val language = getLanguage(context)
        if (language.isNotEmpty()) {
            // Scans the values in order, so a stored "en" returns 2, while an empty or unlisted
            // code such as "fr" falls through to 0.
            for (i in 0 until languages.size()) {
                val string = languages.valueAt(i)
                if (string == language) {
                    return languages.keyAt(i)
                }
            }
        }
        return 0
    }

    fun setLanguageId(context: Context, id: Int){
        // An unknown id makes get return null, and then no language is persisted or applied.
        languages.get(id)?.let { setLanguage(context, it) }
    }

    private fun getLanguage(context: Context): String {
        return getPersistedData(context, "")
    }

    private fun setLanguage(context: Context, language: String) {
        persist(context, language)
        updateResources(context, language)
    }

    private fun getPersistedData(context: Context, defaultLanguage: String): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage).toString()
    }

    private fun persist(context: Context, language: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        editor.putString(SELECTED_LANGUAGE, language)
        editor.apply()
    }

    private fun updateResources(context: Context, language: String) {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val res = context.resources
        // Changes a copy rather than the live configuration, and updates only this context's
        // resources.
        val configuration = Configuration(res.configuration)
        configuration.setLocale(locale)
        res.updateConfiguration(configuration, res.displayMetrics)
    }
}
