/*
 * Gives ViewModelProvider a TicketListViewModel built from the held repository and args, and
 * throws IllegalArgumentException for any other requested class.
 */
package com.syromex.buyer.ui.price

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.data.repository.TicketRepository

class TicketListViewModelFactory(
    private val ticketRepository: TicketRepository,
    private val args: TicketListArgs,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The unchecked cast below holds because this check confirms T is a supertype of
        // TicketListViewModel.
        if (modelClass.isAssignableFrom(TicketListViewModel::class.java)) {
            return TicketListViewModel(ticketRepository, args) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
