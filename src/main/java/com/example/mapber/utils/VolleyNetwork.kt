package com.example.mapber.utils

import android.content.Context

import androidx.preference.PreferenceManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.android.volley.toolbox.Volley

import java.nio.charset.Charset

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The app's one Volley queue and its JSON calls to the server.
 *
 * Wire contract: every call is a POST whose body is the JSONObject. HTTP 200 with a JSON array
 * is a result; HTTP 4xx/5xx carries the server's readable message as plain UTF-8 text.
 * The sign-in endpoints open a session with `Set-Cookie: SESSION=<token>`. The cookie is kept
 * in the default preferences, so it outlives a restart like the saved user, and goes back as
 * the Cookie header on every request.
 */
object VolleyNetwork {

    private const val PREF_SESSION = "pref_session"
    private const val SESSION_COOKIE_NAME = "SESSION"

    /**
     * Calls are not retried: a POST that timed out may already have been carried out.
     */
    private const val TIMEOUT_MS = 15000

    private const val CANNOT_CONNECT = "Cannot connect to the server"
    private const val INVALID_RESPONSE = "Invalid response from the server"

    /**
     * setRequestQueue must run before any request or clearSession; until then these throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    private lateinit var requestQueue: RequestQueue

    /**
     * "SESSION=<token>" as last set by the server, or null before any sign-in. MultipartUtility
     * sends it too.
     */
    @Volatile
    var sessionCookie: String? = null
        private set

    fun setRequestQueue(context: Context) {
        // A second call (a new Application, as each Robolectric test makes) replaces the queue;
        // the old one's threads are stopped rather than left running.
        if (::requestQueue.isInitialized) {
            requestQueue.stop()
        }
        appContext = context.applicationContext
        requestQueue = Volley.newRequestQueue(appContext)
        // Brings back the session of an earlier run, or null when none was saved.
        sessionCookie = PreferenceManager.getDefaultSharedPreferences(appContext)
            .getString(PREF_SESSION, null)
    }

    /** Forgets the session on sign-out: later requests go out with no member, also after a restart. */
    fun clearSession() {
        // Cleared in memory first, so a request queued right after sees no cookie even before the
        // asynchronous apply is written.
        sessionCookie = null
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove(PREF_SESSION).apply()
    }

    /**
     * Posts jsonRequest to url. The callback runs on the main thread: onResult with the array the
     * server answered, or onError with a readable message.
     */
    fun newPostJsonRequest(context: Context, url: String, jsonRequest: JSONObject, callback: VolleyJsonCallback) {
        requestQueue.add(PostJsonArrayRequest(url, jsonRequest, callback))
    }

    private fun keepSessionCookie(response: NetworkResponse) {
        // allHeaders keeps every Set-Cookie line; the headers map keeps only one per name.
        val setCookies = response.allHeaders.orEmpty()
            .filter { it.name.equals("Set-Cookie", ignoreCase = true) }

        for (setCookie in setCookies) {
            // Only the name=value pair is sent back; attributes such as Path are dropped.
            val cookie = setCookie.value.substringBefore(';').trim()
            // Other cookies are ignored. The name must match exactly, case included.
            if (cookie.substringBefore('=').trim() != SESSION_COOKIE_NAME) continue

            // "SESSION=abc; Path=/" keeps "SESSION=abc". "SESSION=; Max-Age=0" ends the session,
            // and putString with null removes the saved key. If several SESSION lines come, the
            // last one wins.
            val value = cookie.substringAfter('=', "").trim()
            sessionCookie = if (value.isEmpty()) null else cookie
            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                .putString(PREF_SESSION, sessionCookie)
                .apply()
        }
    }

    private fun errorMessage(error: VolleyError): String {
        val response = error.networkResponse
        if (response != null) {
            // The server's message is shown as sent. An empty body falls back to the status, e.g.
            // "Server error (HTTP 502)".
            val text = response.data?.let { String(it, Charsets.UTF_8).trim() }.orEmpty()
            return if (text.isNotEmpty()) text else "Server error (HTTP ${response.statusCode})"
        }
        // No response at all. A ParseError means a 200 body that was not a JSON array. Anything
        // else, such as a timeout or no network, counts as no connection.
        return if (error is ParseError) INVALID_RESPONSE else CANNOT_CONNECT
    }

    private class PostJsonArrayRequest(url: String, jsonRequest: JSONObject, callback: VolleyJsonCallback) :
        JsonRequest<JSONArray>(
            Request.Method.POST, url, jsonRequest.toString(),
            Response.Listener { result -> callback.onResult(result) },
            Response.ErrorListener { error -> callback.onError(errorMessage(error)) }
        ) {

        init {
            // A cached answer to another body posted to the same URL must never come back.
            setShouldCache(false)
            // A single 15 s try with 0 retries, so the backoff multiplier never applies.
            retryPolicy = DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        }

        override fun getHeaders(): MutableMap<String, String> {
            // A fresh map for each call. With no session the request carries no Cookie header.
            val headers = HashMap<String, String>()
            sessionCookie?.let { headers["Cookie"] = it }
            return headers
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<JSONArray> {
            // Runs on a Volley network thread, hence the @Volatile cookie. It comes before
            // parsing, so a cookie on an answer that fails to parse is still kept. Volley only
            // parses success answers, so a Set-Cookie on a 4xx/5xx is not kept.
            keepSessionCookie(response)
            return try {
                // Without a charset in Content-Type the body is read as UTF-8.
                val charset = HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET)
                val json = String(response.data, Charset.forName(charset))
                // A JSON object or any other non-array body throws JSONException and ends as a
                // ParseError.
                Response.success(JSONArray(json), HttpHeaderParser.parseCacheHeaders(response))
            } catch (e: JSONException) {
                Response.error(ParseError(e))
            } catch (e: IllegalArgumentException) {
                // An unknown charset name in Content-Type.
                Response.error(ParseError(e))
            }
        }
    }

    interface VolleyJsonCallback {
        fun onResult(result: JSONArray)
        fun onError(error: String)
    }
}
