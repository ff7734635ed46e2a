package com.syromex.buyer.ui.checkout

/** 支付結果頁 UI 狀態 */
data class PayResultUiState(
    val checking: Boolean = true,
    val settled: Boolean = false,
    val hasResult: Boolean = false,
    val message: String = ""
)
