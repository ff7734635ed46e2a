package com.syromex.buyer.data.remote

/**
 * Result of starting a resale: a nullable next value and resale id.
 */
data class StartResaleResult(
    val next: String? = null,
    val resaleId: Any? = null,
)
