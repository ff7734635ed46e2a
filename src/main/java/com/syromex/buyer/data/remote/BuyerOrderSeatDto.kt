/*
 * Seat category of an order: name and ticket type, both nullable, null by default.
 */
package com.syromex.buyer.data.remote

data class BuyerOrderSeatDto(
    val name: String? = null,
    val ticketType: String? = null
)
