/*
 * Lets ViewModelProvider build OrdersViewModel with the repository and session store this factory
 * was given.
 */
package com.syromex.buyer.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.data.repository.OrdersRepository
import com.syromex.buyer.data.session.SessionStore

class OrdersViewModelFactory(
    private val ordersRepository: OrdersRepository,
    private val sessionStore: SessionStore,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also accepts any supertype of OrdersViewModel, such as ViewModel itself; every other
        // class throws.
        if (modelClass.isAssignableFrom(OrdersViewModel::class.java)) {
            return OrdersViewModel(ordersRepository, sessionStore) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
