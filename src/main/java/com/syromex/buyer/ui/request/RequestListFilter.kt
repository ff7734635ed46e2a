/*
 * Declares five plain constants carrying no fields or methods; their ordinals follow declaration
 * order, ALL being zero.
 */
package com.syromex.buyer.ui.request

enum class RequestListFilter {
    ALL,
    WAITING_SELLER,
    WAITING_PAYMENT,
    WAITING_MATCHING,
    OTHER,
}
