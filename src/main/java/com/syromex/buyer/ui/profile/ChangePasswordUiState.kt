/*
 * Immutable snapshot of the change-password form fields and its two in-progress flags.
 */
package com.syromex.buyer.ui.profile

data class ChangePasswordUiState(
    val email: String = "",
    val code: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val sendingCode: Boolean = false,
    val saving: Boolean = false
)
