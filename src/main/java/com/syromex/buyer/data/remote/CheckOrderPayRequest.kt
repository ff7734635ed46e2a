/*
 * Request body that carries a single order id, named orderId.
 */
package com.syromex.buyer.data.remote

data class CheckOrderPayRequest(
    val orderId: String
)
