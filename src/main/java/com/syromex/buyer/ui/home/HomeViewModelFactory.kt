/*
 * Builds HomeViewModel with the given HomeRepository for HomeScreen's viewModel() call.
 */
package com.syromex.buyer.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.data.repository.HomeRepository

class HomeViewModelFactory(
    private val homeRepository: HomeRepository,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Passes when the requested class is HomeViewModel or one of its supertypes; any other
        // class throws.
        if (modelClass.isAssignableFrom(HomeViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return HomeViewModel(homeRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
