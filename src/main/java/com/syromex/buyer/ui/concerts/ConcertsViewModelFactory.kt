/*
 * Supplies ConcertsViewModel instances to ViewModelProvider, passing in the given HomeRepository.
 */
package com.syromex.buyer.ui.concerts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.data.repository.HomeRepository

class ConcertsViewModelFactory(
    private val homeRepository: HomeRepository,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This also accepts supertypes of ConcertsViewModel, such as ViewModel itself.
        if (modelClass.isAssignableFrom(ConcertsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ConcertsViewModel(homeRepository) as T
        }
        // Any class that ConcertsViewModel cannot be assigned to is rejected.
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
