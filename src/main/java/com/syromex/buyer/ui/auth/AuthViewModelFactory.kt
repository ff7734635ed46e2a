/*
 * Builds an AuthViewModel from the given repository and session store when a ViewModelProvider
 * asks for one; any other class is rejected with an IllegalArgumentException.
 */
package com.syromex.buyer.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.syromex.buyer.data.repository.AuthRepository
import com.syromex.buyer.data.session.SessionStore

class AuthViewModelFactory(
    private val authRepository: AuthRepository,
    private val sessionStore: SessionStore
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype of AuthViewModel, such as ViewModel itself.
        if (modelClass.isAssignableFrom(AuthViewModel::class.java)) {
            return AuthViewModel(authRepository, sessionStore) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
