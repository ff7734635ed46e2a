/*
 * Builds PopupCatalogViewModel with the shared TicketRepository for ViewModelProvider.
 */
package com.syromex.buyer.ui.price

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.data.repository.TicketRepository

class PopupCatalogViewModelFactory(
    private val ticketRepository: TicketRepository,
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any class that PopupCatalogViewModel can be assigned to gets a new instance. Every other
        // class throws.
        if (modelClass.isAssignableFrom(PopupCatalogViewModel::class.java)) {
            return PopupCatalogViewModel(ticketRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
