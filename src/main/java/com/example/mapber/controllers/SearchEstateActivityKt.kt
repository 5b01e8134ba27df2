package com.example.mapber.controllers

private const val PRICE_ALL_POSITION = 0
private const val PRICE_CONTACT_POSITION = 1
private const val PRICE_CHOOSE_POSITION = 2
