/*
 * A page of face-to-face orders with overall order and ticket counts.
 */
package com.syromex.buyer.data.remote

data class FaceToFaceOrdersData(
    val orders: List<FaceToFaceOrderDto>? = null,
    val total: Int? = null,
    val totalTickets: Int? = null,
)
