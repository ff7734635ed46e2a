/*
 * Holds everything the wallet screen shows as one immutable value: loading and error state, the
 * active tab, the wallet and its ledger, the recharge form with its pending payment launch, and
 * bank-card withdrawals with their fee.
 */
package com.syromex.buyer.ui.profile

import com.syromex.buyer.data.remote.BuyerBankCardDto
import com.syromex.buyer.data.remote.BuyerWalletDto
import com.syromex.buyer.data.remote.BuyerWithdrawalDto
import com.syromex.buyer.data.remote.ProfileMoney
import com.syromex.buyer.data.remote.WalletLedgerDto
import com.syromex.buyer.data.repository.PayLaunchPayload

/**
 * Starts in a loading state, with the recharge amount prefilled as the text 300 and the ALIPAY_CN
 * channel. Amounts stay strings so that typed input is kept as entered.
 */
data class WalletUiState(
    val isLoading: Boolean = true,
    val tab: WalletTab = WalletTab.RECHARGE,
    val errorMessage: String? = null,
    val wallet: BuyerWalletDto = BuyerWalletDto(),
    val ledger: List<WalletLedgerDto> = emptyList(),
    val rechargeAmount: String = "300",
    val payChannel: String = "ALIPAY_CN",
    val recharging: Boolean = false,
    val rechargeError: String? = null,
    val rechargeMessage: String? = null,
    val pendingPay: PayLaunchPayload? = null,
    val payWebUrl: String? = null,
    val bankCards: List<BuyerBankCardDto> = emptyList(),
    val selectedCardId: String = "",
    val withdrawAmount: String = "",
    val withdrawalFee: Double = 0.0,
    val withdrawals: List<BuyerWithdrawalDto> = emptyList(),
    val withdrawing: Boolean = false,
    val withdrawError: String? = null,
    val withdrawMessage: String? = null,
) {
    /**
     * Recomputed from wallet on every read, so it stays in step with each copy that replaces
     * wallet.
     */
    val availableAmount: Double
        get() = ProfileMoney.amount(wallet.availableBalance)
}
