/*
 * Renders the hero banner as a list item, reading the banner URL from the shared UI state on each
 * composition and forwarding buy taps to the given callback.
 */
package com.syromex.buyer.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class HomeHeroItem(
    private val onBuyNow: () -> Unit,
    private val uiState: State<HomeUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HomeHeroBanner(
            bannerUrl = uiState.value.bannerUrl,
            onBuyNow = onBuyNow,
        )
    }
}
