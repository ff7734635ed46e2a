/*
 * Holds the wallet screen's state: balance, ledger, bank cards, withdrawal fee, withdrawal
 * history, and the recharge and withdrawal form fields, all in one WalletUiState flow. The reload
 * function fills the data, and each user action replaces that state through copy. A withdrawal is
 * validated locally, sent to ProfileRepository, and then followed by a reload. A recharge first
 * creates an order through ProfileRepository and then starts its payment through
 * CheckoutRepository. handlePayReturn checks the payment result after the user comes back from
 * paying, then reloads and posts a message.
 */
package com.syromex.buyer.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.repository.CheckoutRepository
import com.syromex.buyer.data.repository.ProfileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WalletViewModel(
    private val profileRepository: ProfileRepository,
    private val checkoutRepository: CheckoutRepository,
) : ViewModel() {
    /**
     * Every change goes through update with copy, so a concurrent update does not overwrite fields
     * it did not touch.
     */
    private val _uiState = MutableStateFlow(WalletUiState())
    val uiState: StateFlow<WalletUiState> = _uiState.asStateFlow()

    init {
        reload()
    }

    fun reload() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // Only a failure to load the wallet is reported as an error; the three lookups below
            // fall back to empty lists or a zero fee.
            val walletResult = runCatching { profileRepository.loadWallet() }
            walletResult.onSuccess { (wallet, transactions) ->
                val cards = runCatching { profileRepository.listBankCards() }.getOrElse { emptyList() }
                val withdrawalFee = runCatching { profileRepository.withdrawalFeeHkd() }.getOrElse { 0.0 }
                val withdrawals = runCatching { profileRepository.listWithdrawals() }.getOrElse { emptyList() }
                // When there are no cards, the orEmpty call leaves an empty id, and
                // submitWithdrawal rejects that as blank.
                _uiState.update { current ->
                    // Keep the current card if it still exists, else the default card, else the first one.
                    val selectedCard = current.selectedCardId.takeIf { id -> cards.any { it.idText == id } }
                        ?: cards.firstOrNull { card -> card.defaultCard }?.idText
                        ?: cards.firstOrNull()?.idText
                        .orEmpty()
                    current.copy(
                        isLoading = false,
                        wallet = wallet,
                        ledger = transactions,
                        bankCards = cards,
                        selectedCardId = selectedCard,
                        withdrawalFee = withdrawalFee,
                        withdrawals = withdrawals,
                    )
                }
            }.onFailure { error ->
                _uiState.update { it.copy(isLoading = false, errorMessage = error.message ?: "載入錢包失敗") }
            }
        }
    }

    fun setTab(tab: WalletTab) {
        _uiState.update { it.copy(tab = tab) }
    }

    fun updateAmount(value: String) {
        _uiState.update { it.copy(rechargeAmount = sanitizeAmount(value), rechargeError = null) }
    }

    fun selectQuickAmount(amount: Int) {
        _uiState.update { it.copy(rechargeAmount = amount.toString(), rechargeError = null) }
    }

    fun selectPayChannel(value: String) {
        _uiState.update { it.copy(payChannel = value, rechargeError = null) }
    }

    fun selectWithdrawCard(cardId: String) {
        _uiState.update { it.copy(selectedCardId = cardId, withdrawError = null) }
    }

    fun updateWithdrawAmount(value: String) {
        _uiState.update {
            it.copy(withdrawAmount = sanitizeAmount(value), withdrawError = null, withdrawMessage = null)
        }
    }

    fun submitWithdrawal() {
        // The checks use this snapshot of the state, and the coroutine below reuses its card id
        // and amount.
        val current = _uiState.value
        if (current.withdrawing) return
        val amount = current.withdrawAmount.toDoubleOrNull()
        val available = current.availableAmount
        val fee = current.withdrawalFee
        // The first matching rule wins. For example, with 500 available and a fee of 10, an amount
        // of 80 fails the minimum and 600 exceeds the balance.
        val error = when {
            current.selectedCardId.isBlank() -> "請先選擇收款賬戶"
            amount == null || amount < 100.0 -> "最低提現金額為 HK\$100"
            amount > available -> "提現金額不能超過可用餘額"
            amount <= fee -> "提現金額必須大於手續費"
            else -> null
        }
        if (error != null) {
            _uiState.update { it.copy(withdrawError = error) }
            return
        }
        // Setting withdrawing here, before the launch, means a second tap sees the flag at once
        // and returns early.
        _uiState.update { it.copy(withdrawing = true, withdrawError = null, withdrawMessage = null) }
        viewModelScope.launch {
            // amount cannot be null here, because a null amount already produced an error and
            // returned above.
            runCatching { profileRepository.createWithdrawal(current.selectedCardId, amount!!) }
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            withdrawing = false,
                            withdrawAmount = "",
                            withdrawMessage = "提現申請已提交，請等待審核",
                        )
                    }
                    // Reloading brings in the new balance and the new entry in the withdrawal
                    // list.
                    reload()
                }
                .onFailure { error ->
                    _uiState.update { it.copy(withdrawing = false, withdrawError = error.message ?: "提現申請失敗") }
                }
        }
    }

    fun submitRecharge() {
        val current = _uiState.value
        if (current.recharging) return
        val amount = current.rechargeAmount.toDoubleOrNull()
        val error = when {
            amount == null || amount < 1.0 -> "充值金額至少為 1"
            current.payChannel.isBlank() -> "請選擇支付方式"
            else -> null
        }
        if (error != null) {
            _uiState.update { it.copy(rechargeError = error) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(recharging = true, rechargeError = null, rechargeMessage = null) }
            // The payment is a two-step flow: this creates a recharge order, and its result is
            // used as the order id when starting the payment.
            val rechargeResult = runCatching { profileRepository.createWalletRecharge(amount!!, current.payChannel) }
            val orderId = rechargeResult.getOrElse { error ->
                _uiState.update {
                    it.copy(recharging = false, rechargeError = error.message ?: "充值單建立失敗")
                }
                // Leaves the coroutine, so no payment is started without an order.
                return@launch
            }
            val payResult = runCatching {
                checkoutRepository.startExistingOrderPay(orderId, current.payChannel, "wallet")
            }
            // A success stores the pending payment for the UI. A failure cancels the unpaid order
            // before reporting the error, so no orphan order is left waiting.
            payResult.onSuccess { pending ->
                _uiState.update { it.copy(recharging = false, pendingPay = pending) }
            }.onFailure { error ->
                checkoutRepository.cancelUnpaidOrder(orderId, "錢包充值發起支付失敗")
                _uiState.update {
                    it.copy(recharging = false, rechargeError = error.message ?: "發起支付失敗")
                }
            }
        }
    }

    /**
     * Clearing pendingPay after the UI has used it keeps the same payment from being started
     * twice.
     */
    fun consumePendingPay() {
        _uiState.update { it.copy(pendingPay = null) }
    }

    fun openPayWeb(url: String) {
        _uiState.update { it.copy(payWebUrl = url) }
    }

    fun closePayWeb() {
        _uiState.update { it.copy(payWebUrl = null) }
    }

    /**
     * A blank order id means there is nothing to check, so only the data is refreshed. A blank pay
     * method falls back to ALIPAY_CN.
     */
    fun handlePayReturn(orderId: String, payMethod: String) {
        if (orderId.isBlank()) {
            reload()
            return
        }
        viewModelScope.launch {
            // If the check fails, the result is null, and the user gets the more cautious message.
            val check = runCatching {
                checkoutRepository.checkPayResult(orderId, payMethod.ifBlank { "ALIPAY_CN" })
            }.getOrNull()
            reload()
            // The payment counts as complete if either settled or success is true.
            val message = if (check?.settled == true || check?.success == true) {
                "充值支付已完成，餘額將稍後刷新入賬"
            } else {
                "若已完成付款，餘額將稍後入賬"
            }
            _uiState.update { it.copy(rechargeMessage = message, payWebUrl = null) }
        }
    }

    /**
     * Keeps only digits and the first dot, with at most two decimals. For example, "1a2.3.456"
     * cleans to "12.3.456", then becomes "12." plus "34", which is "12.34".
     */
    private fun sanitizeAmount(value: String): String {
        val cleaned = value.filter { it.isDigit() || it == '.' }
        val firstDot = cleaned.indexOf('.')
        if (firstDot < 0) return cleaned
        return cleaned.substring(0, firstDot + 1) + cleaned.substring(firstDot + 1).replace(".", "").take(2)
    }
}
