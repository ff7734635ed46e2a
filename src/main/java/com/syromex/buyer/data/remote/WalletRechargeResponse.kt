/*
 * Recharge result that only wraps the created order, which may be null.
 */
package com.syromex.buyer.data.remote

data class WalletRechargeResponse(
    val order: CreatedOrderDto? = null,
)
