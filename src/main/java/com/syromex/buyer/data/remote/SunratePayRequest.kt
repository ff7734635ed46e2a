package com.syromex.buyer.data.remote

/**
 * Payment body with a required tradeFrom string and optional returnUrl.
 */
data class SunratePayRequest(
    val tradeFrom: String,
    val returnUrl: String? = null,
)
