/*
 * Login response: auth token, its lifetime and the signed-in user.
 */
package com.syromex.buyer.data.remote

data class LoginData(
    val token: String? = null,
    val expiresIn: Long? = null,
    val user: AuthUser? = null,
)
