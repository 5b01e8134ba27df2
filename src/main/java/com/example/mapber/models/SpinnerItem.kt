package com.example.mapber.models

/**
 * The id identifies the choice; the name is what the spinner displays.
 */
class SpinnerItem(
    val id: String,
    val name: String
) {

    /**
     * ArrayAdapter shows an item by its toString, so a spinner lists the names.
     */
    override fun toString() = name
}
