package com.example.mapber.models

/**
 * A country, city or district. The catalogue load and the map's city filter fill children with
 * the regions one level down (cities of a country, districts of a city).
 */
class Region(
    val id: String,
    val code: String,
    val name: String,
    val shortName: String
) {
    /**
     * Starts empty for every region; as a val it is filled in place, never replaced.
     */
    val children: MutableList<Region> = ArrayList()
}
