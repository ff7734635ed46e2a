package com.syromex.buyer.data.remote

data class LoginRequest(
    val email: String,
    val password: String,
)
