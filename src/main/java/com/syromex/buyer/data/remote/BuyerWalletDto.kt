/*
 * Wallet balances arrive as untyped values, and each text property formats one of them through
 * ProfileMoney.formatHkd.
 */
package com.syromex.buyer.data.remote

/** 买家钱包。 */
data class BuyerWalletDto(
    val availableBalance: Any? = null,
    val frozenBalance: Any? = null,
    val totalRecharged: Any? = null,
    val currency: String? = null,
) {
    /**
     * Formatting runs again on each read; nothing is cached.
     */
    val availableText: String get() = ProfileMoney.formatHkd(availableBalance)
    val frozenText: String get() = ProfileMoney.formatHkd(frozenBalance)
    val rechargedText: String get() = ProfileMoney.formatHkd(totalRecharged)
}
