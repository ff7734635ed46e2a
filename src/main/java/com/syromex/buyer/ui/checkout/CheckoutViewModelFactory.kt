/*
 * Creates a CheckoutViewModel from the given repository and checkout args, so the
 * ViewModelProvider can build a ViewModel that takes constructor parameters.
 */
package com.syromex.buyer.ui.checkout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.syromex.buyer.data.repository.CheckoutRepository

class CheckoutViewModelFactory(
    private val checkoutRepository: CheckoutRepository,
    private val args: CheckoutArgs,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of CheckoutViewModel; any other
        // class throws.
        if (modelClass.isAssignableFrom(CheckoutViewModel::class.java)) {
            return CheckoutViewModel(checkoutRepository, args) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
