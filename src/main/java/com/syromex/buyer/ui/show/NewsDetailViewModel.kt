package com.syromex.buyer.ui.show

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.remote.ApiErrorParser
import com.syromex.buyer.data.repository.ShowDetailRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class NewsDetailViewModel(
    private val repository: ShowDetailRepository,
    private val idOrSlug: String,
) : ViewModel() {
    private val _uiState = MutableStateFlow(NewsDetailUiState())
    val uiState: StateFlow<NewsDetailUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                repository.loadNewsArticle(idOrSlug)
            }.onSuccess { article ->
                _uiState.value = NewsDetailUiState(isLoading = false, article = article)
            }.onFailure { error ->
                _uiState.update { it.copy(isLoading = false, errorMessage = if (error is HttpException) ApiErrorParser.fromHttp(error) else error.message ?: "無法載入最新消息") }
            }
        }
    }
}
