/*
 * Builds AddressesViewModel from the repository and initial selected id held here, since its
 * constructor needs arguments.
 */
package com.syromex.buyer.ui.checkout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.syromex.buyer.data.repository.CheckoutRepository

class AddressesViewModelFactory(
  private val checkoutRepository: CheckoutRepository,
  private val initialSelectedId: String,
) : ViewModelProvider.Factory {
  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    // Accepts AddressesViewModel or any supertype of it, so the unchecked cast below holds; any
    // other class throws.
    if (modelClass.isAssignableFrom(AddressesViewModel::class.java)) {
      return AddressesViewModel(checkoutRepository, initialSelectedId) as T
    }
    throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
  }
}
