/*
 * Request body for adding a bank card. Only currency and isDefault have non-null defaults, HKD and
 * false.
 */
package com.syromex.buyer.data.remote

data class CreateBankCardRequest(
    val bankName: String,
    val bankCode: String? = null,
    val swiftCode: String? = null,
    val accountNumber: String,
    val accountName: String,
    val currency: String = "HKD",
    val isDefault: Boolean = false,
)
