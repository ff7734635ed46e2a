/*
 * Emits five navigation items in a fixed order, one per buyer tab, each given a flag that is true
 * when the shared selectedTab state equals its tab. Tapping an item writes its tab into that
 * state, which recomposes every item with the new selection.
 */
package com.syromex.buyer.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.BuyerNavBarItems(
    selectedTab: MutableState<BuyerTab>,
) {
    // Each click lambda is remembered without keys, so the same instance is reused on
    // recomposition; it keeps the selectedTab from the first composition, so a different state
    // object passed in later would not be written.
    BuyerNavItem(
        selectedTab.value == BuyerTab.HOME,
        "\u9996\u9801",
        Icons.Default.Home,
        remember { { selectedTab.value = BuyerTab.HOME } },
    )
    BuyerNavItem(
        selectedTab.value == BuyerTab.PRICE,
        "popup",
        Icons.Default.Search,
        remember { { selectedTab.value = BuyerTab.PRICE } },
    )
    BuyerNavItem(
        selectedTab.value == BuyerTab.ORDERS,
        "\u8a02\u55ae",
        Icons.AutoMirrored.Filled.ReceiptLong,
        remember { { selectedTab.value = BuyerTab.ORDERS } },
    )
    BuyerNavItem(
        selectedTab.value == BuyerTab.MESSAGES,
        "\u8a0a\u606f",
        Icons.Default.Chat,
        remember { { selectedTab.value = BuyerTab.MESSAGES } },
    )
    BuyerNavItem(
        selectedTab.value == BuyerTab.PROFILE,
        "\u6211\u7684",
        Icons.Default.Person,
        remember { { selectedTab.value = BuyerTab.PROFILE } },
    )
}
