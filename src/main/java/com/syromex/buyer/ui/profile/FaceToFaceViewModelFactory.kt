/*
 * Lets a ViewModelProvider build FaceToFaceViewModel with the repository passed in, since the
 * ViewModel has no no-argument constructor.
 */
package com.syromex.buyer.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.data.repository.ProfileRepository

class FaceToFaceViewModelFactory(
    private val profileRepository: ProfileRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class throws, so the unchecked cast only happens after this check
        // passes.
        if (modelClass.isAssignableFrom(FaceToFaceViewModel::class.java)) {
            return FaceToFaceViewModel(profileRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
