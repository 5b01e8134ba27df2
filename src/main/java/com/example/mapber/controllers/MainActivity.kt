package com.example.mapber.controllers

private const val APP_VERSION = "1.0"
