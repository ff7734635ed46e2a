/*
 * Shows the home error row as a list item, reading the current message from the shared UI state
 * and wiring retry to the view model's refresh.
 */
package com.syromex.buyer.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class HomeErrorItem(
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null message becomes an empty string, so the row always receives text.
        val errorText = uiState.value.errorMessage ?: ""
        // Remembered per view model, so the retry action stays the same object across
        // recompositions.
        val refreshAction = remember(viewModel) {
            HomeRefreshAction(viewModel)
        }
        HomeErrorRow(
            errorMessage = errorText,
            onRetry = refreshAction,
        )
    }
}
