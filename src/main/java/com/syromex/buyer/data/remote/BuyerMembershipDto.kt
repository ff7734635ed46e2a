/*
 * Buyer membership record; each field is nullable and defaults to null.
 */
package com.syromex.buyer.data.remote

data class BuyerMembershipDto(
    val id: Any? = null,
    val status: String? = null,
    val validUntil: String? = null
)
