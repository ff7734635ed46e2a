/*
 * Renders the recharge form as a lazy-list item: it reads the current WalletUiState and passes its
 * amount, pay channel, progress flag and messages to RechargeCard, sending each user action back
 * to WalletViewModel. Reading uiState.value during composition makes the item recompose when that
 * state changes.
 */
package com.syromex.buyer.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class WalletRechargeItem(
    private val viewModel: WalletViewModel,
    private val uiState: State<WalletUiState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val state = uiState.value
        // Each remember keyed on viewModel keeps one bound reference per view model, so
        // RechargeCard gets the same callback instances across recompositions.
        val onAmountChange = remember(viewModel) { viewModel::updateAmount }
        val onChannelChange = remember(viewModel) { viewModel::selectPayChannel }
        val onPresetSelected = remember(viewModel) { viewModel::selectQuickAmount }
        val onSubmit = remember(viewModel) { viewModel::submitRecharge }

        RechargeCard(
            amount = state.rechargeAmount,
            payChannel = state.payChannel,
            recharging = state.recharging,
            errorMessage = state.rechargeError,
            successMessage = state.rechargeMessage,
            onAmountChange = onAmountChange,
            onPayChannel = onChannelChange,
            onQuickAmount = onPresetSelected,
            onSubmit = onSubmit,
        )
    }
}
