package com.example.mapber.models

/**
 * A wallet transaction, or a withdrawal request. Only requests carry a status (a 1-based index into
 * wallet_status_array, 3 = refused) and the reason of a refusal, so the transactions tab builds
 * it without them.
 */
class Transaction(
    val money: String,
    val date: String,
    val transCode: String,
    val title: String,
    val fullName: String,
    val accountNumber: String,
    val bank: String,
    val status: Int = 0,
    val reason: String = ""
)
