/*
 * Request body that carries a single PayPal order id, named payPalOrderId.
 */
package com.syromex.buyer.data.remote

data class CapturePaypalRequest(
    val payPalOrderId: String
)
