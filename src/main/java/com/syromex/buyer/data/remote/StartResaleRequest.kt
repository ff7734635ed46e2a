/*
 * Carries the single asking price, as a Double, that starts a resale.
 */
package com.syromex.buyer.data.remote

data class StartResaleRequest(
    val askPrice: Double,
)
