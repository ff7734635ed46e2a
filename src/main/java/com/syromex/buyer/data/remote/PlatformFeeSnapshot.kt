/*
 * Carries one nullable seller withdrawal fee figure, defaulting to null.
 */
package com.syromex.buyer.data.remote

data class PlatformFeeSnapshot(
    val sellerWithdrawalFeeHkd: Double? = null,
)
