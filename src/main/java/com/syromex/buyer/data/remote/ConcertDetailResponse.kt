/*
 * Wraps concert detail with a success flag, false by default, and a nullable message.
 */
package com.syromex.buyer.data.remote

data class ConcertDetailResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: ConcertDetailDto? = null,
)
