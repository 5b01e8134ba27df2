package com.example.mapber.controllers

private const val CAMERA_ZOOM = 16f
private const val LOCATION_ENABLED_REQUEST_CODE = 1
private const val LOCATION_PERMISSION_REQUEST_CODE = 2
private const val MY_LOCATION_START = 30f
private const val MY_LOCATION_UP = 180f
private const val SAVE_ESTATE_REQUEST_CODE = 3
private const val SEARCH_COLUMN_NAME = "Title"
