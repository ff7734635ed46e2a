/*
 * Holds everything the buyer orders screen renders as one immutable snapshot. That covers the
 * order list with its tab and search filters, and the state of the detail, payment, pickup
 * confirmation, logistics and resale overlays.
 */
package com.syromex.buyer.ui.orders

import com.syromex.buyer.data.remote.BuyerOrderDto
import com.syromex.buyer.data.remote.OrderLogisticsDto
import com.syromex.buyer.data.repository.PayLaunchPayload

data class OrdersUiState(
    val isLoading: Boolean = false,
    val orders: List<BuyerOrderDto> = emptyList(),
    val selectedTab: BuyerOrderTab = BuyerOrderTab.ALL,
    val searchQuery: String = "",
    val errorMessage: String? = null,
    val needLogin: Boolean = false,
    val toastMessage: String? = null,

    val openedOrder: BuyerOrderDto? = null,
    val detailLoading: Boolean = false,

    val showPaySheet: Boolean = false,
    val paying: Boolean = false,
    val pendingPay: PayLaunchPayload? = null,
    val payWebUrl: String? = null,

    val confirmingPickup: Boolean = false,
    val askConfirmPickup: Boolean = false,

    val showingLogistics: Boolean = false,
    val logisticsLoading: Boolean = false,
    val logistics: OrderLogisticsDto? = null,
    val logisticsError: String? = null,

    val resaleOrder: BuyerOrderDto? = null,
    val resalePrice: String = "",
    val resaleSubmitting: Boolean = false,
) {
    /**
     * Computed on every read rather than stored. Each order must match the selected tab and then
     * the search query, both judged by BuyerOrderDisplay. An empty orders list gives an empty
     * result.
     */
    val visibleOrders: List<BuyerOrderDto>
        get() = orders
            .filter { BuyerOrderDisplay.matchesTab(it, selectedTab) }
            .filter { BuyerOrderDisplay.matchesSearch(it, searchQuery) }
}
