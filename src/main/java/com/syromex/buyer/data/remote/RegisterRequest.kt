/*
 * Registration payload where email, password and verification code are required and role defaults
 * to the buyer role constant.
 */
package com.syromex.buyer.data.remote

data class RegisterRequest(
    val email: String,
    val password: String,
    val verificationCode: String,
    val nickname: String? = null,
    val role: String = ApiConfig.BUYER_ROLE,
)
