/*
 * Holds the seat confirmation screen state, which starts out loading with one seat selected.
 */
package com.syromex.buyer.ui.price

import com.syromex.buyer.data.remote.PopupTicketDto
import com.syromex.buyer.data.remote.TicketInventoryDto

data class SeatConfirmUiState(
    val isLoading: Boolean = true,
    val ticket: PopupTicketDto? = null,
    val inventory: TicketInventoryDto? = null,
    val selectedQty: Int = 1,
    val errorMessage: String? = null
) {
    /**
     * Capped at six and at quantityCount but never below one, so 10 gives 6 and 0 or null gives 1.
     */
    val maxQty: Int
        get() = minOf(6, inventory?.quantityCount ?: 1).coerceAtLeast(1)
}
