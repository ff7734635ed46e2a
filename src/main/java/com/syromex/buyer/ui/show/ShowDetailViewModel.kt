/*
 * Holds the show detail screen state and loads it from the repository when the view model is
 * created and again on each refresh call. A refresh first marks the state as loading and clears
 * the error. It then calls repository.load with the constructor's page URL, concert id and
 * fallback cover and title. On success the whole state is replaced; on failure the earlier detail
 * is kept and only loading and the error message change.
 */
package com.syromex.buyer.ui.show

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.repository.ShowDetailRepository
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ShowDetailViewModel(
    private val repository: ShowDetailRepository,
    private val pageUrl: String,
    private val concertId: String,
    private val fallbackCover: String?,
    private val fallbackTitle: String,
) : ViewModel() {
    private val _uiState = MutableStateFlow(ShowDetailUiState())
    val uiState: StateFlow<ShowDetailUiState> = _uiState.asStateFlow()

    init {
        // Loading starts at construction, so the screen does not need to trigger the first load.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                repository.load(pageUrl, concertId, fallbackCover, fallbackTitle)
            }.onSuccess { detail ->
                _uiState.value = ShowDetailUiState(isLoading = false, detail = detail)
            }.onFailure { error ->
                _uiState.update {
                    // IOException falls back to a no-network message and other errors to a generic
                    // load-failure message, but only when the exception has no message of its own.
                    it.copy(
                        isLoading = false,
                        errorMessage = when (error) {
                            is IOException -> error.message ?: "目前沒有網絡，連線後即可載入演出詳情"
                            else -> error.message ?: "無法載入演出詳情"
                        },
                    )
                }
            }
        }
    }
}
