/*
 * Draws the home header with the unread count and notification callback fixed at construction,
 * while its search button opens search through the view model.
 */
package com.syromex.buyer.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class HomeHeaderItem(
    private val unreadCount: Int,
    private val onNotificationClick: () -> Unit,
    private val viewModel: HomeViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Remembered per view model, so recompositions reuse one search action until the view
        // model changes.
        val openSearch = remember(viewModel) {
            HomeOpenSearchAction(viewModel)
        }
        HomeHeader(
            unreadCount = unreadCount,
            onNotificationClick = onNotificationClick,
            onSearchClick = openSearch,
        )
    }
}
