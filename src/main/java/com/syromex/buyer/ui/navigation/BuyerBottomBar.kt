/*
 * Shows a white, flat Material 3 navigation bar of buyer tabs, and removes it from composition
 * entirely while the shared conversation flag is true.
 */
package com.syromex.buyer.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.NavigationBar
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun BuyerBottomBar(
    selectedTab: MutableState<BuyerTab>,
    conversationOpen: MutableState<Boolean>,
) {
    // The bottom bar is hidden while a conversation is open
    if (!conversationOpen.value) {
        NavigationBar(
            containerColor = Color.White,
            tonalElevation = 0.dp,
        ) {
            // Tapping an item writes selectedTab, which recomposes this bar.
            BuyerNavBarItems(selectedTab)
        }
    }
}
