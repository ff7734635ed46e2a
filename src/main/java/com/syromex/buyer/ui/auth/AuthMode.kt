package com.syromex.buyer.ui.auth

enum class AuthMode {
    LOGIN,
    REGISTER
}
