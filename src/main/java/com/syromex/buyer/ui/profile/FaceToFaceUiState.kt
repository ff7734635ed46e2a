package com.syromex.buyer.ui.profile

import com.syromex.buyer.data.remote.FaceToFaceOrderDto

// 面交記錄狀態
data class FaceToFaceUiState(
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val status: String = "all",
    val orders: List<FaceToFaceOrderDto> = emptyList(),
    val confirmingId: String? = null,
)
