/*
 * Verification code request naming the target email and a purpose string for the code.
 */
package com.syromex.buyer.data.remote

data class SendEmailCodeRequest(
    val email: String,
    val purpose: String,
)
