/*
 * Payment request body: method type, app and Android defaults, optional return URL.
 */
package com.syromex.buyer.data.remote

data class AntomPayRequest(
    val paymentMethodType: String,
    val terminalType: String = "APP",
    val osType: String = "ANDROID",
    val returnUrl: String? = null,
)
