/*
 * Keeps the face-to-face order screen's state in one StateFlow and fills it from ProfileRepository
 * for the selected status filter. Each reload captures the status it asked for and discards a
 * reply once the filter has changed. Confirming receipt marks the order in progress, reports a
 * message through a callback, and reloads on success.
 */
package com.syromex.buyer.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.repository.ProfileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FaceToFaceViewModel(
    private val profileRepository: ProfileRepository
) : ViewModel() {

    /**
     * Only this class writes the mutable flow; observers get the read-only view below.
     */
    private val _uiState = MutableStateFlow(FaceToFaceUiState())
    val uiState: StateFlow<FaceToFaceUiState> = _uiState.asStateFlow()

    init {
        // The first load starts as soon as the ViewModel exists, using the default status from
        // FaceToFaceUiState.
        reload()
    }

    fun selectStatus(status: String) {
        // The status must be stored before reload(), because reload() reads the filter from the
        // state rather than taking it as a parameter.
        _uiState.update { it.copy(status = status) }
        reload()
    }

    fun reload() {
        viewModelScope.launch {
            // Captured now so the callbacks below can tell whether the filter changed while the
            // request was running.
            val status = _uiState.value.status
            // The copy keeps the previous orders, so the old list stays in place while loading.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching { profileRepository.listFaceToFaceOrders(status) }
                .onSuccess { orders ->
                    // An answer for a filter no longer selected is dropped; the newer request fills the list.
                    if (_uiState.value.status != status) return@onSuccess
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            orders = orders,
                            errorMessage = null
                        )
                    }
                }
                .onFailure { error ->
                    if (_uiState.value.status != status) return@onFailure
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "載入面交訂單失敗"
                        )
                    }
                }
        }
    }

    fun confirmReceipt(orderId: String, onDone: (String) -> Unit) {
        viewModelScope.launch {
            // Only one id is held, so a second confirm started meanwhile replaces the first one's
            // marker.
            _uiState.update { it.copy(confirmingId = orderId) }
            runCatching { profileRepository.confirmFaceToFaceReceipt(orderId) }
                .onSuccess {
                    onDone("已確認收貨")
                    // reload() starts its own coroutine, so confirmingId clears before the
                    // refreshed list arrives.
                    reload()
                }
                .onFailure {
                    onDone(it.message ?: "確認收貨失敗")
                }
            // This runs after either outcome, because runCatching turns a thrown error into the
            // failure branch.
            _uiState.update { it.copy(confirmingId = null) }
        }
    }
}
