/*
 * Builds SplashViewModel for a ViewModelProvider, passing it the home repository that
 * BuyerApplication holds.
 */
package com.syromex.buyer.ui.splash

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.BuyerApplication

class SplashViewModelFactory(
    private val application: BuyerApplication,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any requested class that SplashViewModel can be assigned to is accepted.
        if (modelClass.isAssignableFrom(SplashViewModel::class.java)) {
            return SplashViewModel(
                application = application,
                homeRepository = application.homeRepository,
            ) as T
        }
        // Every other class fails here, with its name in the message.
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
