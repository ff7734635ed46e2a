/*
 * Builds SeatConfirmViewModel from a repository and seat args, so a ViewModelProvider can create
 * it with constructor parameters. Any class that is not assignable from SeatConfirmViewModel is
 * rejected with IllegalArgumentException.
 */
package com.syromex.buyer.ui.price

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.data.repository.TicketRepository

class SeatConfirmViewModelFactory(
    private val ticketRepository: TicketRepository,
    private val args: SeatConfirmArgs
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(SeatConfirmViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SeatConfirmViewModel(ticketRepository, args) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
