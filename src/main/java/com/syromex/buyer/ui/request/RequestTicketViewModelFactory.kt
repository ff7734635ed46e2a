/*
 * Builds a RequestTicketViewModel for a ViewModelProvider from the repository and session store
 * given at construction. Every class it cannot assign from that view model is rejected with an
 * exception.
 */
package com.syromex.buyer.ui.request

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.syromex.buyer.data.repository.SmartMatchingRepository
import com.syromex.buyer.data.session.SessionStore

class RequestTicketViewModelFactory(
    private val repository: SmartMatchingRepository,
    private val sessionStore: SessionStore,
) : ViewModelProvider.Factory {
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    // isAssignableFrom also accepts supertypes such as ViewModel itself, and every accepted call
    // constructs a new instance.
    if (modelClass.isAssignableFrom(RequestTicketViewModel::class.java)) {
      @Suppress("UNCHECKED_CAST")
      return RequestTicketViewModel(repository, sessionStore) as T
    }
    throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
  }
}
