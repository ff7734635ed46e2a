/*
 * Immutable bank-card form values whose text fields default to empty, currency to HKD, isDefault
 * to false and cardId to null.
 */
package com.syromex.buyer.ui.profile

data class BankCardFormState(
    val cardId: String? = null,
    val bankName: String = "",
    val bankCode: String = "",
    val swiftCode: String = "",
    val accountNumber: String = "",
    val accountName: String = "",
    val currency: String = "HKD",
    val isDefault: Boolean = false
)
