/*
 * Lazy-list item showing a gradient button whose tap calls the view model's openCreate to start a
 * new card.
 */
package com.syromex.buyer.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.syromex.buyer.ui.components.GradientButton

@Composable
internal fun LazyItemScope.AddBankCardButton(viewModel: BankCardsViewModel) {
    GradientButton(text = "\u6dfb\u52a0\u9280\u884c\u5361", onClick = viewModel::openCreate)
}
