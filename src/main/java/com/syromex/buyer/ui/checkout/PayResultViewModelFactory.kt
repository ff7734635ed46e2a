/*
 * Builds PayResultViewModel with the repository, order id and pay method given to the factory,
 * since the default provider cannot pass constructor arguments.
 */
package com.syromex.buyer.ui.checkout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.data.repository.CheckoutRepository

class PayResultViewModelFactory(
    private val checkoutRepository: CheckoutRepository,
    private val orderId: String,
    private val payMethod: String
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A request for any other class throws IllegalArgumentException instead of returning an
        // unrelated instance.
        if (modelClass.isAssignableFrom(PayResultViewModel::class.java)) {
            return PayResultViewModel(checkoutRepository, orderId, payMethod) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
