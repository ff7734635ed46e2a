/*
 * Renders the withdrawal form as a lazy-list item, passing the whole current WalletUiState to
 * WithdrawCard with callbacks that send card choice, amount edits and submission to
 * WalletViewModel. The only callback that skips the view model sets managingCards, a flag shared
 * with whoever built this item.
 */
package com.syromex.buyer.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class WalletWithdrawItem(
    private val viewModel: WalletViewModel,
    private val uiState: State<WalletUiState>,
    private val managingCards: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val state = uiState.value
        val onSelectWithdrawCard = remember(viewModel) { viewModel::selectWithdrawCard }
        val onWithdrawAmountChange = remember(viewModel) { viewModel::updateWithdrawAmount }
        val onSubmitWithdrawal = remember(viewModel) { viewModel::submitWithdrawal }
        // With no key, the lambda built at first composition is reused and always writes true to
        // that managingCards instance.
        val onOpenAccountManagement = remember { { managingCards.value = true } }

        WithdrawCard(
            state = state,
            onSelectCard = onSelectWithdrawCard,
            onAmountChange = onWithdrawAmountChange,
            onSubmit = onSubmitWithdrawal,
            onManageCards = onOpenAccountManagement,
        )
    }
}
