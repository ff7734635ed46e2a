/*
 * Carries only the password sent with a request to close an account.
 */
package com.syromex.buyer.data.remote

data class CloseAccountRequest(
    val password: String,
)
