/*
 * Data class pairing a required Double amount with a required pay channel string.
 */
package com.syromex.buyer.data.remote

data class CreateWalletRechargeRequest(
    val amount: Double,
    val payChannel: String,
)
