/*
 * Data class pairing a bank card id with a required Double amount.
 */
package com.syromex.buyer.data.remote

data class CreateBuyerWithdrawalRequest(
    val bankCardId: String,
    val amount: Double,
)
