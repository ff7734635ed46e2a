/*
 * Holds one buyer demand as listed by the smart-matching API; every field is nullable and defaults
 * to null.
 */
package com.syromex.buyer.data.remote

/**
 * Ids, quantity and money fields are typed Any?, so readers must check the runtime type before
 * use.
 */
data class SmDemandDto(
    val id: Any? = null,
    val demandNo: String? = null,
    val status: String? = null,
    val ticketId: Any? = null,
    val ticketTitle: String? = null,
    val eventTime: String? = null,
    val zone: String? = null,
    val quantity: Any? = null,
    val depositTotal: Any? = null,
    val budgetMax: Any? = null,
    val remark: String? = null,
    val orderId: Any? = null,
    val balanceDue: Any? = null,
    val balanceDueDeadline: String? = null,
    val createdAt: String? = null,
    val preferencesJson: Map<String, Any?>? = null,
)
