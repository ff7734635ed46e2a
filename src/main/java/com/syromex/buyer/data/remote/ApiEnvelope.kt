/*
 * Generic response wrapper: status code, message, optional payload and timestamp.
 */
package com.syromex.buyer.data.remote

data class ApiEnvelope<T>(
    val statusCode: Int = 0,
    val message: String? = null,
    val data: T? = null,
    val timestamp: String? = null,
)
