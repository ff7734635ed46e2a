/*
 * Data class where zone and remark default to null but eventTime, budgetMax, quantity and the
 * untyped preferences map are required.
 */
package com.syromex.buyer.data.remote

data class CreateSmDemandRequest(
    val ticketId: String,
    val eventTime: String,
    val zone: String? = null,
    val budgetMax: Double,
    val quantity: Int,
    val remark: String? = null,
    val preferences: Map<String, Any>,
)
