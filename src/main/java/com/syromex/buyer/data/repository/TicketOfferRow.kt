package com.syromex.buyer.data.repository

/** A seller listing row for a ticket offer. */
data class TicketOfferRow(
    val id: String,
    val zoneLine: String,
    val rowSeatLine: String,
    val ticketType: String,
    val priceLabel: String,
    val priceAmount: Double,
    val issuanceLabel: String,
    val storeName: String,
    val seatArea: String,
    val quantity: Int,
    val isBestPrice: Boolean = false,
    val isObstructed: Boolean = false,
    /** ARGB color of the zone pill. */
    val pillColor: Long = 0xFFE5E7EBL,
    /** Face value label */
    val faceValueLabel: String = "—",
    /** Zone name */
    val zone: String = "—",
    /** Remark text */
    val remark: String = "",
    /** Row label displayed under the pill */
    val rowLabel: String = "—",
    /** Seat label displayed under the pill */
    val seatLabel: String = "—",
    /** Consecutive-seat label, such as "2連" */
    val consecutiveLabel: String = "—",
    /** Number of consecutive seats */
    val consecutiveCount: Int = 0,
    /** Seller rating */
    val sellerRating: String = "5.0",
    /** Plain-text price */
    val pricePlain: String = "—",
)
