/*
 * Wallet ledger entry whose money fields are untyped (Any?). They become display text only through
 * ProfileMoney.formatHkd.
 */
package com.syromex.buyer.data.remote

data class WalletLedgerDto(
    val id: Any? = null,
    val bizType: String? = null,
    val direction: String? = null,
    val amount: Any? = null,
    val availableAfter: Any? = null,
    val frozenAfter: Any? = null,
    val remark: String? = null,
    val createdAt: String? = null,
) {
    /**
     * Computed on each read, not stored with the entry.
     */
    val amountText: String get() = ProfileMoney.formatHkd(amount)
    val availableAfterText: String get() = ProfileMoney.formatHkd(availableAfter)
}
