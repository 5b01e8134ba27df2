/*
 * Lets the user create a new real-estate record or edit an existing one, and attach photos and
 * videos to it. A ViewPager holds three tabs (overview form, photos, videos), and the activity
 * calls those fragment instances directly. Files chosen through the system picker are queued in
 * uploadFileParams. The save button first posts the form as JSON to an insert or update endpoint.
 * Only after that request succeeds does a background task send all queued files in one multipart
 * request, and the activity finishes when that task completes.
 */
package com.example.mapber.controllers

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.example.mapber.Constants
import com.example.mapber.R
import com.example.mapber.utils.MsgUtils
import com.example.mapber.utils.MultipartUtility
import com.example.mapber.utils.Utils
import com.example.mapber.utils.VolleyNetwork
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout

import java.io.File
import java.io.IOException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Appended to SERVER_URL and followed by the estate id, giving SERVER_URL + "FileUploadMultiFile/"
 * + id.
 */
private const val FILE_UPLOAD_URL = "FileUploadMultiFile/"
/**
 * Matched in onActivityResult to recognise results coming back from the picker.
 */
private const val FILE_UPLOAD_REQUEST_CODE = 1

class SaveEstateActivity : BaseActivity() {

    /**
     * A non-null value means edit mode: it selects the update endpoint, triggers getEstate, and
     * skips the coordinate extras.
     */
    private var estateId: String? = null
    /**
     * Set only from the fetched estate in edit mode, and sent back unchanged by saveEstate on
     * update.
     */
    private var latitude: String? = null
    private var longitude: String? = null
    private lateinit var addPhotoButton: FloatingActionButton
    /**
     * Each fragment is created once and kept, so the pager shows these same instances and the
     * activity can push data into them.
     */
    private val overviewFrag = SaveOverviewFragment()
    private val photoFrag = PhotoFragment()
    private val videoFrag = VideoFragment()

    override fun getLayoutResId(): Int {
        return R.layout.activity_save_estate
    }

    /**
     * Index of the selected tab (0 overview, 1 photo, 2 video); it decides both the picker's media
     * type and which fragment receives a picked file.
     */
    private var currentPosition = 0
    /**
     * Holds files in pick order; a file's position plus one becomes its multipart field name.
     * Growth is capped by hiding the add button once FILE_UPLOAD_COUNT entries exist.
     */
    private val uploadFileParams = mutableListOf<UploadFileParam>()
    /**
     * Scratch values written by getInfoFromUri and read immediately afterwards in
     * onActivityResult.
     */
    private var fileName = ""
    private var fileSize = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fabSave = findViewById<FloatingActionButton>(R.id.fab_save)
        fabSave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Confirmation is asked only when files are queued and the active network is
                // mobile; cancelling sends nothing at all.
                if (uploadFileParams.size > 0 && is3GNetwork()) {
                    MsgUtils.confirm(
                        supportFragmentManager,
                        getString(R.string.upload_3g_confirm),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        object : MsgUtils.DialogCallback {
                            override fun onHided(isOk: Boolean) {
                                if (isOk) {
                                    saveEstate()
                                }
                            }
                        })
                } else {
                    saveEstate()
                }
            }

        })
        addPhotoButton = findViewById(R.id.fab_add_photo)
        addPhotoButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Tab 1 opens the image picker and every other tab opens the video picker; the
                // button is visible only on tabs 1 and 2.
                val uri: Uri = if (currentPosition == 1) {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }
                val i = Intent(Intent.ACTION_PICK, uri)
                startActivityForResult(i, FILE_UPLOAD_REQUEST_CODE)
            }

        })

        val fragments = mutableListOf<Fragment>()
        val titles = mutableListOf<String>()
        fragments.add(overviewFrag)
        fragments.add(photoFrag)
        fragments.add(videoFrag)
        titles.add(getString(R.string.overview))
        titles.add(getString(R.string.photo))
        titles.add(getString(R.string.video))
        val viewPager = findViewById<ViewPager>(R.id.save_estate_view_pager)
        // With three pages, a limit of 2 keeps both non-current pages created alongside the
        // current one.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = object : FragmentPagerAdapter(
            supportFragmentManager,
            BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {

            override fun getCount(): Int {
                return fragments.size
            }

            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return titles[position]
            }

        }
        val tabLayout = findViewById<TabLayout>(R.id.save_estate_tab_layout)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            // Keeps the pager and currentPosition in step. The add button reappears on media tabs
            // only while the queue is below the limit, which re-checks the hiding done in
            // onActivityResult.
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
                currentPosition = tab.position
                if (currentPosition == 1 || currentPosition == 2) {
                    if (uploadFileParams.size < Constants.FILE_UPLOAD_COUNT) {
                        addPhotoButton.visibility = View.VISIBLE
                    } else {
                        addPhotoButton.visibility = View.GONE
                    }
                } else {
                    addPhotoButton.visibility = View.GONE
                }
            }

        })

        // Without an estate id, the intent must carry an extras bundle (the !! throws otherwise);
        // its place name is handed to the overview fragment as arguments.
        estateId = intent.extras?.getString(Constants.EXTRAS_ESTATE_ID)
        if (estateId != null) {
            setTitle(R.string.title_edit_estate)
            getEstate()
        } else {
            val args = Bundle()
            args.putString(
                Constants.EXTRAS_LAT_LNG_NAME,
                intent.extras!!.getString(Constants.EXTRAS_LAT_LNG_NAME)
            )
            overviewFrag.arguments = args
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_UPLOAD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            data?.data?.let {
                getInfoFromUri(it)
                // An empty name or a zero size means getInfoFromUri could not read the Uri, for
                // example an unhandled scheme or a failed query, so the file is rejected.
                if (fileName.isEmpty() || fileSize == 0L) {
                    MsgUtils.showToast(
                        this@SaveEstateActivity,
                        getString(R.string.file_upload_invalid),
                        false
                    )
                    return
                }
                if (fileSize > Constants.FILE_UPLOAD_MAX_SIZE) {
                    // Converts bytes to MiB with integer division for the message, e.g. a limit of
                    // 5242880 displays as 5.
                    val maxSize = Constants.FILE_UPLOAD_MAX_SIZE / 1048576
                    MsgUtils.showToast(
                        this@SaveEstateActivity,
                        getString(R.string.file_upload_size_exceed, maxSize),
                        false
                    )
                    return
                }
                if (currentPosition == 1) {
                    // The file is queued before its bitmap is decoded, so if decoding throws
                    // IOException it is still uploaded but no thumbnail is shown.
                    uploadFileParams.add(UploadFileParam(it, fileName))
                    try {
                        val bitmap = Utils
                            .scaleBitmap(
                                MediaStore.Images.Media.getBitmap(
                                    contentResolver,
                                    it
                                ), 100
                            )
                        val bitmaps = mutableListOf<Bitmap>().apply { add(bitmap) }
                        photoFrag.addBitmaps(bitmaps)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                } else {
                    // Any non-photo tab sends the file to the video fragment as a Uri, without
                    // decoding it.
                    uploadFileParams.add(UploadFileParam(it, fileName))
                    val uris = mutableListOf<Uri>().apply { add(it) }
                    videoFrag.addUris(uris)
                }
                if (uploadFileParams.size >= Constants.FILE_UPLOAD_COUNT) {
                    addPhotoButton.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Posts {"ID": estateId} and parses only the first object of the returned array. It stores the
     * coordinates for the later update and fills all three fragments; failures only show a toast
     * or print a trace.
     */
    private fun getEstate() {
        val url: String = Constants.SERVER_URL + "GetRealEstatesById"
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("ID", estateId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        VolleyNetwork.newPostJsonRequest(
            this,
            url,
            jsonRequest,
            object : VolleyNetwork.VolleyJsonCallback {
                override fun onResult(result: JSONArray) {
                    try {
                        val estate = Utils.getEstateFromJson(result.getJSONObject(0))
                        latitude = estate.latitude
                        longitude = estate.longitude
                        overviewFrag.setEstate(estate)
                        photoFrag.addUrls(estate.photoUrls)
                        videoFrag.addUrls(estate.videoUrls)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(error: String) {
                    MsgUtils.showToast(this@SaveEstateActivity, error, false)
                }
            })
    }

    /**
     * Returns before showing progress when the form is invalid. Create mode reads "extras_lat" and
     * "extras_lng" from the intent, then the overview fragment adds its own fields to the same
     * object. A JSONException is only printed, so the request is still sent with whatever fields
     * were already put.
     */
    fun saveEstate() {
        if (!overviewFrag.isFormValid()) return
        showProgress(true)
        val url = if (estateId != null) {
            Constants.SERVER_URL + "UpdateRealEstates"
        } else {
            Constants.SERVER_URL + "InsertRealEstates"
        }
        val jsonRequest = JSONObject()
        try {
            if (estateId != null) {
                jsonRequest.put("ID", estateId)
                jsonRequest.put("LATITUDE", latitude)
                jsonRequest.put("LONGITUDE", longitude)
            } else {
                val lat = intent.extras!!.getString("extras_lat")
                val lng = intent.extras!!.getString("extras_lng")
                val latLngName = intent.extras!!.getString(Constants.EXTRAS_LAT_LNG_NAME)
                jsonRequest.put("LONGITUDE", lng)
                jsonRequest.put("LATITUDE", lat)
                jsonRequest.put("LAT_LNG_NAME", latLngName)
            }
            overviewFrag.toJsonRequest(jsonRequest)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        VolleyNetwork.newPostJsonRequest(
            this,
            url,
            jsonRequest,
            object : VolleyNetwork.VolleyJsonCallback {
                override fun onResult(result: JSONArray) {
                    // The OK result is set before any upload, so the caller sees success even if
                    // the upload later fails.
                    setResult(Activity.RESULT_OK)
                    if (uploadFileParams.size > 0) {
                        var eId = estateId
                        if (eId == null) {
                            try {
                                // For an insert, the new record's id is read from "Id" in the
                                // first result object; if that fails, eId stays null and the
                                // activity finishes without uploading.
                                eId = result.getJSONObject(0).getString("Id")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        if (eId != null) {
                            UploadFileTask(eId).execute(*uploadFileParams.toTypedArray())
                        } else {
                            finish()
                        }
                    } else {
                        finish()
                    }
                }

                override fun onError(error: String) {
                    // Progress is hidden only here; on success the activity eventually finishes
                    // instead.
                    showProgress(false)
                    MsgUtils.showToast(this@SaveEstateActivity, error, true)
                }
            })
    }

    /**
     * Runs the multipart upload off the main thread. Its constructor parameter shadows the
     * activity's estateId, so a newly inserted record's id is used too.
     */
    private inner class UploadFileTask(private val estateId: String) :
        AsyncTask<UploadFileParam, Void, Boolean>() {

        override fun doInBackground(vararg params: UploadFileParam): Boolean {
            val url = Constants.SERVER_URL + FILE_UPLOAD_URL + estateId
            try {
                val multipart = MultipartUtility(url, "UTF-8")
                // Fields are named file1, file2 and so on by queue position. A file whose bytes
                // come back null is skipped but keeps its number, so if the second fails the
                // fields are file1 and file3.
                for ((i, param) in params.withIndex()) {
                    val bytes = Utils.convertUriToBytes(this@SaveEstateActivity, param.uri)
                    if (bytes != null) {
                        multipart.addFilePart("file" + (i + 1), param.fileName, bytes)
                    }
                }
                // Sends the request; an IOException at any point makes the task return false.
                multipart.finish()
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
            return true
        }

        /**
         * The activity finishes whether or not the upload succeeded; a failure only adds a toast.
         */
        override fun onPostExecute(result: Boolean) {
            if (!result) {
                MsgUtils.showToast(this@SaveEstateActivity, getString(R.string.msg_upload_error), false)
            }
            finish()
        }
    }

    /**
     * Resets both fields first, so any failed lookup leaves an empty name or a zero size, which
     * onActivityResult treats as invalid. file: Uris are read from the file system and content:
     * Uris through the OpenableColumns query. An exception caught partway can leave the name set
     * with size 0.
     */
    private fun getInfoFromUri(uri: Uri) {
        fileName = ""
        fileSize = 0L
        try {
            if (ContentResolver.SCHEME_FILE == uri.scheme) {
                val file = File(uri.path!!)
                fileName = file.name
                fileSize = file.length()
            } else if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                val cursor = contentResolver.query(
                    uri,
                    null,
                    null,
                    null,
                    null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)
                    fileName = cursor.getString(nameIndex)
                    fileSize = cursor.getLong(sizeIndex)
                    cursor.close()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Pairs each Uri with the display name captured at pick time, so the upload task does not
     * query it again.
     */
    private data class UploadFileParam(val uri: Uri, val fileName: String)

    /**
     * True only when the active network is of mobile type and connected or connecting; Wi-Fi,
     * other types or no active network give false.
     */
    fun is3GNetwork(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return if (netInfo != null && netInfo.type == ConnectivityManager.TYPE_MOBILE) {
            netInfo.isConnectedOrConnecting
        } else false
    }
}
