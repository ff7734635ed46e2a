package com.syromex.buyer.ui.show

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syromex.buyer.data.repository.ShowDetailRepository

class NewsDetailViewModelFactory(
    private val repository: ShowDetailRepository,
    private val idOrSlug: String,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(NewsDetailViewModel::class.java)) {
            return NewsDetailViewModel(repository, idOrSlug) as T
        }
        throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
    }
}
