/*
 * Groups the ticket and inventory ids, event time and seat quantity as one value.
 */
package com.syromex.buyer.ui.price

data class SeatConfirmArgs(
    val ticketId: String,
    val inventoryId: String,
    val eventTime: String,
    val quantity: Int
)
