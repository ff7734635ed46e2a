/*
 * Polls the checkout repository for one order's payment result and publishes progress as a
 * StateFlow of PayResultUiState. Construction calls refresh at once. refresh launches a coroutine
 * in viewModelScope that queries up to five times, 1.5 seconds apart, and stops at the first
 * settled response. A blank order id ends the check without any query.
 */
package com.syromex.buyer.ui.checkout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.remote.ApiErrorParser
import com.syromex.buyer.data.repository.CheckoutRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * `PayResultViewModel`：查詢支付結果。
 *
 * 自動呼叫後端查詢金流結果，最多 5 次（每次間隔 1.5 秒）。
 * 任一次 settled=true 即停止；最後一次仍未確認時以 message 顯示結果。
 */
class PayResultViewModel(
    private val checkoutRepository: CheckoutRepository,
    private val orderId: String,
    private val payMethod: String
) : ViewModel() {

    private val _uiState = MutableStateFlow(PayResultUiState())
    val uiState: StateFlow<PayResultUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    /** 重新查詢支付結果。 */
    fun refresh() {
        // A blank orderId sets hasResult true and checking false, so the UI shows the
        // missing-parameter message instead of waiting.
        if (orderId.isBlank()) {
            _uiState.update { it.copy(checking = false, settled = false, hasResult = true, message = "缺少訂單參數") }
            return
        }
        viewModelScope.launch {
            // Only checking is reset here, so an earlier message and hasResult stay until this run
            // writes its final state.
            _uiState.update { it.copy(checking = true) }
            repeat(CHECK_ATTEMPTS) { attempt ->
                val result = runCatching { checkoutRepository.checkPayResult(orderId, payMethod) }
                val resp = result.getOrNull()
                if (resp?.settled == true) {
                    _uiState.update {
                        it.copy(
                            settled = true,
                            checking = false,
                            hasResult = true,
                            message = resp.message.orEmpty()
                        )
                    }
                    return@launch
                }
                // 後端回 false 或錯誤，皆視為未確認，到最後一次才顯示結果。
                val msg = resp?.message
                    ?: result.exceptionOrNull()?.let { ApiErrorParser.fromThrowable(it) }
                    ?: "支付尚未確認"
                // With CHECK_ATTEMPTS at 5, attempt runs from 0 to 4. Only attempt 4 publishes the
                // unsettled message, so only the last reply or error is shown.
                if (attempt == CHECK_ATTEMPTS - 1) {
                    _uiState.update {
                        it.copy(settled = false, checking = false, hasResult = true, message = msg)
                    }
                    return@launch
                }
                // The delay comes after the last-attempt check, so the worst case waits four
                // intervals (6 seconds), not five.
                delay(CHECK_INTERVAL_MS)
            }
        }
    }

    private companion object {
        const val CHECK_ATTEMPTS = 5
        const val CHECK_INTERVAL_MS = 1_500L
    }
}
