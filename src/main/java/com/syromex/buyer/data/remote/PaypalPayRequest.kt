/*
 * Request body for a PayPal payment, carrying an optional return URL.
 */
package com.syromex.buyer.data.remote

data class PaypalPayRequest(
    val returnUrl: String? = null,
)
