/*
 * Holds one show session's raw date-time, display texts, price text and purchase link.
 */
package com.syromex.buyer.data.repository

data class ShowSession(
    val dateTimeRaw: String,
    val dateText: String,
    val weekdayText: String,
    val timeText: String,
    val priceText: String,
    val buyUrl: String,
)
