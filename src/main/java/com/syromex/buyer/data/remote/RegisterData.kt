/*
 * Registration response fields, each nullable and defaulting to null; id has no fixed type.
 */
package com.syromex.buyer.data.remote

data class RegisterData(
    val id: Any? = null,
    val email: String? = null,
    val nickname: String? = null,
)
