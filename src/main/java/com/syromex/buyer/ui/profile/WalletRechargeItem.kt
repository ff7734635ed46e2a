package com.syromex.buyer.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

private class WalletRechargeItem(
    private val viewModel: WalletViewModel,
    private val uiState: State<WalletUiState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading the value here makes this content recompose whenever the wallet state changes.
        val state = uiState.value
        // Keyed on viewModel so each handler keeps the same identity across recompositions and is
        // rebuilt only when the view model changes.
        val onAmountChange = remember(viewModel) { viewModel::updateRechargeAmount }
        val onChannelChange = remember(viewModel) { viewModel::selectRechargeChannel }
        val onPresetSelected = remember(viewModel) { viewModel::selectPresetRechargeAmount }
        val onSubmit = remember(viewModel) { viewModel::submitRecharge }

        RechargeCard(
            amountInput = state.rechargeAmount,
            selectedChannel = state.payChannel,
            recharging = state.recharging,
            error = state.rechargeError,
            status = state.rechargeMessage,
            onAmountChange = onAmountChange,
            onChannelChange = onChannelChange,
            onPresetSelected = onPresetSelected,
            onRecharge = onSubmit,
        )
    }
}
