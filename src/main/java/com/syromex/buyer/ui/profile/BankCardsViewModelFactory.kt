/*
 * Builds BankCardsViewModel with the given repository for ViewModelProvider; any other requested
 * class throws IllegalArgumentException.
 */
package com.syromex.buyer.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.data.repository.ProfileRepository

class BankCardsViewModelFactory(
    private val profileRepository: ProfileRepository,
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for ViewModel itself or another supertype.
        if (modelClass.isAssignableFrom(BankCardsViewModel::class.java)) {
            return BankCardsViewModel(profileRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
