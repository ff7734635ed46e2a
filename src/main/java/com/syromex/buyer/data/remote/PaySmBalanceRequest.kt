/*
 * Request body whose only flag defaults to paying from the wallet.
 */
package com.syromex.buyer.data.remote

data class PaySmBalanceRequest(
    val payFromWallet: Boolean = true,
)
