/*
 * Builds EditProfileViewModel for ViewModelProvider from the given repository and session store.
 */
package com.syromex.buyer.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.data.repository.ProfileRepository
import com.syromex.buyer.data.session.SessionStore

class EditProfileViewModelFactory(
  private val profileRepository: ProfileRepository,
  private val sessionStore: SessionStore,
) : ViewModelProvider.Factory {
  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    // Only this class is supported, which makes the unchecked cast below hold. Any other requested
    // class throws IllegalArgumentException.
    if (modelClass.isAssignableFrom(EditProfileViewModel::class.java)) {
      return EditProfileViewModel(profileRepository, sessionStore) as T
    }
    throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
  }
}
