/*
 * Holds one history entry: time, place, device name and IMEI, all as strings.
 */
package com.example.mapber.models

class History(
    val time: String,
    val place: String,
    val deviceName: String,
    val imei: String
)
