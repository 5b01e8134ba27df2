/*
 * Holds app-wide keys, limits and server settings in one singleton. The vars among them can be
 * reassigned at run time, and OS_NAME is filled once, by reflection, when the object is first
 * used.
 */
package com.example.mapber

import android.os.Build

object Constants {

    var OS_NAME = ""

    init {
        // Takes the name of the VERSION_CODES field that follows the running SDK level
        val fields = Build.VERSION_CODES::class.java.fields
        // The bound check keeps the index inside the fields array: SDK_INT 29 reads index 30 only
        // when there are at least 31 fields, otherwise OS_NAME stays empty.
        if (Build.VERSION.SDK_INT + 1 < fields.size) {
            val field = fields[Build.VERSION.SDK_INT + 1]
            OS_NAME = field.name
        }
    }

    const val PREF_USER = "pref_user"
    const val ARG_ENABLE_SHOW = "arg_enable_show"

    const val EXTRAS_MY_ESTATES = "extras_my_estates"
    const val EXTRAS_FAV_ESTATES = "extras_fav_estates"

    const val EXTRAS_ESTATE_ID = "extras_estate_id"
    const val EXTRAS_ESTATE = "extras_estate"

    const val EXTRAS_PHOTO_INDEX = "extras_photo_index"
    const val EXTRAS_LAT_LNG_NAME = "extras_lat_lng_name"

    const val EXTRAS_LANG_ID = "extras_lang_id"

    const val EXTRAS_HELP = "extras_help"

    const val EXTRAS_VERSION = "extras_version"

    const val CAT_APPLICATION_ID = "YOUR_CAT_APPLICATION_ID"

    const val LOCAL_HOST = "203.0.113.10:511"
    /**
     * The base of every server call; a var, so a run can point it at another server.
     */
    var SERVER_URL = "https://estates.example:82/services.svc/"

    const val LOCATION_DATA_EXTRA = "com.example.mapber.LOCATION_DATA_EXTRA"
    const val RECEIVER = "com.example.mapber.RECEIVER"
    const val RESULT_DATA_KEY = "com.example.mapber.RESULT_DATA_KEY"

    const val LIST_PAGE_SIZE = "10"

    /**
     * 10 * 1024 * 1024 is 10,485,760 bytes, worked out as an Int and then stored as a Long.
     */
    var FILE_UPLOAD_MAX_SIZE: Long = 10 * 1024 * 1024
    var FILE_UPLOAD_COUNT: Int = 5

    var REFRESH_DATA_TIME: Int = 100

    const val EXTRAS_URLS = "extras_urls"
    const val EXTRAS_VIDEO_INDEX = "extras_video_index"

}
