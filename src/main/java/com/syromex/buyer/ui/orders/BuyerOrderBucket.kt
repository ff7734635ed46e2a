/*
 * Status groups that buyer orders are sorted into for display and filtering.
 */
package com.syromex.buyer.ui.orders

enum class BuyerOrderBucket {
    PENDING,
    PENDING_PROOF,
    PICKUP,
    RECEIVED,
    PICKED,
    CANCELLED,
    REFUNDED,
    BREACHED,
    UNKNOWN,
}
