/*
 * Holds one face-to-face order whose loosely typed id, quantity and amount are normalized by
 * computed getters.
 */
package com.syromex.buyer.data.remote

data class FaceToFaceOrderDto(
    val id: Any? = null,
    val orderNo: String? = null,
    val status: String? = null,
    val quantity: Any? = null,
    val totalAmount: Any? = null,
    val seatCategory: String? = null,
    val seatInfo: String? = null,
    val ticketTitle: String? = null,
    val eventTime: String? = null,
    val createdAt: String? = null,
    val pickupCode: String? = null,
    val sellerName: String? = null,
    val faceToFaceSettings: FaceToFaceSettingsDto? = null,
) {
    /**
     * Numbers truncate to a Long, so 42.0 becomes "42"; null gives an empty string.
     */
    val idText: String
        get() = when (val value = id) {
            is Number -> value.toLong().toString()
            is String -> value
            else -> value?.toString().orEmpty()
        }

    /**
     * A string like "3.7" truncates to 3; unparseable text, null or other types give 0.
     */
    val quantityCount: Int
        get() = when (val value = quantity) {
            is Number -> value.toInt()
            is String -> value.toDoubleOrNull()?.toInt() ?: 0
            else -> 0
        }

    val amountText: String
        get() = ProfileMoney.formatHkd(totalAmount)
}
