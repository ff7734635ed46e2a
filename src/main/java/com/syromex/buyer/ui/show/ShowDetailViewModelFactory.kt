/*
 * Lets ViewModelProvider build a ShowDetailViewModel, which needs the repository and the show's
 * arguments as constructor parameters. The factory holds those values and passes them unchanged to
 * each view model it creates.
 */
package com.syromex.buyer.ui.show

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.data.repository.ShowDetailRepository

class ShowDetailViewModelFactory(
    private val repository: ShowDetailRepository,
    private val pageUrl: String,
    private val concertId: String,
    private val fallbackCover: String?,
    private val fallbackTitle: String,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts ShowDetailViewModel or any supertype of it that the provider asks for.
        if (modelClass.isAssignableFrom(ShowDetailViewModel::class.java)) {
            return ShowDetailViewModel(
                repository = repository,
                pageUrl = pageUrl,
                concertId = concertId,
                fallbackCover = fallbackCover,
                fallbackTitle = fallbackTitle,
            ) as T
        }
        // Any other requested class is rejected rather than built wrongly.
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
