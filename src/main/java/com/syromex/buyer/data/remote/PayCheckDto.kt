/*
 * Result flags and message for a payment check; each field is nullable.
 */
package com.syromex.buyer.data.remote

data class PayCheckDto(
    val settled: Boolean? = null,
    val message: String? = null,
    val success: Boolean? = null
)
