/*
 * Builds ChangePasswordViewModel from the given repository and session store when a ViewModel
 * provider asks for it, and throws for any other requested class.
 */
package com.syromex.buyer.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.data.repository.ProfileRepository
import com.syromex.buyer.data.session.SessionStore

class ChangePasswordViewModelFactory(
    private val profileRepository: ProfileRepository,
    private val sessionStore: SessionStore
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype such as ViewModel itself,
        // because the created instance fits that type too.
        if (modelClass.isAssignableFrom(ChangePasswordViewModel::class.java)) {
            return ChangePasswordViewModel(profileRepository, sessionStore) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
