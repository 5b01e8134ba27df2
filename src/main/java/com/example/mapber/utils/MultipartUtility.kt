package com.example.mapber.utils

import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.charset.Charset

/**
 * Multipart bodies separate their lines with CR LF, not a bare newline.
 */
private const val LINE_FEED = "\r\n"

/**
 * A multipart/form-data POST over HttpURLConnection, with one part per file. It carries the
 * session cookie that VolleyNetwork keeps, as the JSON calls do. Blocking: call it off the main
 * thread.
 */
class MultipartUtility @Throws(IOException::class) constructor(requestURL: String, charset: String) {

    private val charset: Charset = Charset.forName(charset)

    private val boundary = "===" + System.currentTimeMillis() + "==="
    private val httpConn = URL(requestURL).openConnection() as HttpURLConnection
    private val outputStream: OutputStream

    init {
        httpConn.useCaches = false
        httpConn.doOutput = true
        httpConn.doInput = true
        httpConn.requestMethod = "POST"
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        VolleyNetwork.sessionCookie?.let { httpConn.setRequestProperty("Cookie", it) }
        outputStream = httpConn.outputStream
    }

    @Throws(IOException::class)
    fun addFilePart(fieldName: String, fileName: String, bytes: ByteArray) {
        val contentType = URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream"
        writeLine("--$boundary")
        writeLine("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"")
        writeLine("Content-Type: $contentType")
        writeLine("")
        outputStream.write(bytes)
        writeLine("")
    }

    /**
     * Ends the body, sends the request and returns the server's answer. Anything but HTTP 200
     * throws an IOException carrying the status and the server's text.
     */
    @Throws(IOException::class)
    fun finish(): String {
        try {
            writeLine("--$boundary--")
            outputStream.flush()
            outputStream.close()

            val status = httpConn.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                val message = httpConn.errorStream?.use { String(it.readBytes(), charset) }.orEmpty()
                throw IOException("Server returned status $status: $message")
            }
            return httpConn.inputStream.use { String(it.readBytes(), charset) }
        } finally {
            httpConn.disconnect()
        }
    }

    private fun writeLine(text: String) {
        outputStream.write((text + LINE_FEED).toByteArray(charset))
    }
}
