/*
 * Data class with three required fields and four optional strings that default to null, so callers
 * may omit them.
 */
package com.syromex.buyer.data.remote

data class CreateOrderRequest(
    val ticketId: String,
    val seatCategoryId: String,
    val quantity: Int,
    val eventTime: String? = null,
    val deliveryMethod: String? = null,
    val addressId: String? = null,
    val promotionCode: String? = null,
)
