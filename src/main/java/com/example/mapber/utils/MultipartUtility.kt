package com.example.mapber.utils

/**
 * Multipart bodies separate their lines with CR LF, not a bare newline.
 */
private const val LINE_FEED = "\r\n"
