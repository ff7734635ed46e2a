package com.syromex.buyer.ui.splash

/**
 * Holds splash progress, starting at 0.08, plus an isReady flag.
 */
data class SplashUiState(
    val progress: Float = 0.08f,
    val isReady: Boolean = false,
)
