/*
 * Holds a review's author name, creation date and text as plain strings.
 */
package com.example.mapber.models

class Review(
    val fullName: String,
    val createdDate: String,
    val content: String
)
