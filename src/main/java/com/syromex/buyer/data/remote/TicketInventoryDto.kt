/*
 * Holds one decoded inventory entry in which any field may be absent. The id, quantity and price
 * fields are untyped because they may arrive as numbers or strings, and the computed properties
 * turn them into usable values.
 */
package com.syromex.buyer.data.remote

import com.google.gson.annotations.SerializedName

data class TicketInventoryDto(
    val id: Any? = null,
    val inventoryName: String? = null,
    val quantity: Any? = null,
    val ticketType: String? = null,
    val price: Any? = null,
    val ticketIssuanceTime: String? = null,
    val connectedSeating: String? = null,
    val seatRestriction: String? = null,
    /** 主要字段为 viewInfo；也接受 view_info / seatView / seat_view */
    @SerializedName(value = "viewInfo", alternate = ["view_info", "seatView", "seat_view"])
    val viewInfo: String? = null,
    val limitInfo: String? = null,
    val benefitInfo: String? = null,
    val area: String? = null,
    val zone: String? = null,
    val rowInfo: String? = null,
    val seatInfo: String? = null,
    val seatArea: String? = null,
    val eventTime: String? = null,
    val storeName: String? = null,
    val sellerRating: Any? = null,
    val seatMode: String? = null,
    val deliveryMethod: String? = null,
) {
    /**
     * Numbers are cut to a whole long, so 12.0 gives "12", and null gives an empty string.
     */
    val idText: String get() =
        when (val v = id) {
            is Number -> v.toLong().toString()
            is String -> v
            else -> v?.toString().orEmpty()
        }

    /**
     * A string such as "3.0" parses to 3, and unparseable or absent values count as 0.
     */
    val quantityCount: Int get() =
        when (val q = quantity) {
            is Number -> q.toInt()
            is String -> q.toDoubleOrNull()?.toInt() ?: 0
            else -> 0
        }

    /**
     * Commas are removed first, so "1,299.50" becomes 1299.5, and anything unparseable gives null
     * rather than zero.
     */
    val priceAmount: Double? get() =
        when (val p = price) {
            is Number -> p.toDouble()
            is String -> p.replace(",", "").toDoubleOrNull()
            else -> null
        }
}
