/*
 * Builds AppUpdateViewModel from the application and its appUpdateRepository for a
 * ViewModelProvider; a requested class that AppUpdateViewModel cannot be assigned to fails require
 * with IllegalArgumentException.
 */
package com.syromex.buyer.ui.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.BuyerApplication

class AppUpdateViewModelFactory(private val application: BuyerApplication) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass.isAssignableFrom(AppUpdateViewModel::class.java)) { "Unknown ViewModel: $modelClass" }
        return AppUpdateViewModel(application, application.appUpdateRepository) as T
    }
}
