/*
 * Loads seat and inventory details for one ticket and exposes them, with a chosen quantity, as a
 * state flow for the UI. Construction runs load, which writes either the data or an error message
 * into the same state that setQty also updates.
 */
package com.syromex.buyer.ui.price

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.repository.TicketRepository
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SeatConfirmViewModel(
    private val ticketRepository: TicketRepository,
    private val args: SeatConfirmArgs
) : ViewModel() {
    /**
     * The quantity from the args starts at no less than 1, before any data has loaded.
     */
    private val _uiState = MutableStateFlow(
        SeatConfirmUiState(
            selectedQty = args.quantity.coerceAtLeast(1)
        )
    )
    val uiState: StateFlow<SeatConfirmUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Clears any earlier error, so calling load again after a failure works as a retry.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                ticketRepository.loadSeatConfirm(
                    args.ticketId,
                    args.inventoryId,
                    args.eventTime
                )
            }.onSuccess { data ->
                _uiState.update {
                    // Selectable quantity is capped at 6 and by the inventory's count, but never below 1
                    val max = minOf(6, data.inventory.quantityCount).coerceAtLeast(1)
                    // For example, a quantityCount of 10 gives a max of 6, and an args quantity of
                    // 8 becomes 6. A quantityCount of 0 gives a max of 1.
                    it.copy(
                        isLoading = false,
                        ticket = data.ticket,
                        inventory = data.inventory,
                        selectedQty = it.selectedQty.coerceIn(1, max),
                        errorMessage = null
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // Ticket and inventory from any earlier success are kept; only the loading
                    // flag and the message change.
                    it.copy(
                        isLoading = false,
                        errorMessage = when (error) {
                            is IOException -> "目前沒有網絡，連線後即可載入座位詳情"
                            else -> error.message ?: "獲取座位詳情失敗"
                        }
                    )
                }
            }
        }
    }

    /**
     * Clamps against the maxQty of the state at call time, so out-of-range input is stored as the
     * nearest bound.
     */
    fun setQty(qty: Int) {
        val max = _uiState.value.maxQty
        _uiState.update { it.copy(selectedQty = qty.coerceIn(1, max)) }
    }
}
