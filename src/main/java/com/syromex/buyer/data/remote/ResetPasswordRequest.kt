/*
 * Password reset payload pairing the account email and verification code with the new password.
 */
package com.syromex.buyer.data.remote

data class ResetPasswordRequest(
    val email: String,
    val verificationCode: String,
    val newPassword: String,
)
