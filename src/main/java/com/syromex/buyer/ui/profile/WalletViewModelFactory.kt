/*
 * Builds a WalletViewModel from the profile and checkout repositories it holds, so
 * ViewModelProvider can create that ViewModel with constructor arguments.
 */
package com.syromex.buyer.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.data.repository.CheckoutRepository
import com.syromex.buyer.data.repository.ProfileRepository

class WalletViewModelFactory(
    private val profileRepository: ProfileRepository,
    private val checkoutRepository: CheckoutRepository,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Rejects any other class, so the unchecked cast below runs only when a WalletViewModel
        // fits the requested type.
        if (!modelClass.isAssignableFrom(WalletViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        }
        return WalletViewModel(profileRepository, checkoutRepository) as T
    }
}
