/*
 * Carries the order, method and URLs needed to open a payment; schemeUrl defaults to empty.
 */
package com.syromex.buyer.data.repository

data class PayLaunchPayload(
    val orderId: String,
    val payMethod: String,
    val payUrl: String,
    val schemeUrl: String = "",
)
