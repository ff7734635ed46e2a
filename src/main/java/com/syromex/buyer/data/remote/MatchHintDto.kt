/*
 * A hint carrying an optional code and message, both defaulting to null.
 */
package com.syromex.buyer.data.remote

data class MatchHintDto(
    val code: String? = null,
    val message: String? = null,
)
