package com.syromex.buyer.ui.auth

data class AuthUiState(
    val mode: AuthMode = AuthMode.LOGIN,
    val email: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val nickname: String = "",
    val verificationCode: String = "",
    val apiBaseUrl: String = "",
    val isSendingCode: Boolean = false,
    val isSubmitting: Boolean = false,
    val codeCountdownSeconds: Int = 0,
    val errorMessage: String? = null,
    val successMessage: String? = null
)
