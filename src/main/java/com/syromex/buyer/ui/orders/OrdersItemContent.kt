/*
 * Builds the lazy-list item content that draws each order as a card. Each card reads the shared
 * current time, so every visible card recomposes whenever that state changes.
 */
package com.syromex.buyer.ui.orders

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syromex.buyer.data.remote.BuyerOrderDto

internal fun orderItemContent(
    items: List<BuyerOrderDto>,
    viewModel: OrdersViewModel,
    nowMsState: MutableState<Long>
): @Composable LazyItemScope.(Int) -> Unit = { index: Int ->
    val order = items[index]
    OrderCard(
        order,
        nowMsState.value,
        remember(viewModel, order) { openOrderAction(viewModel, order) },
        remember(viewModel, order) { openResaleAction(viewModel, order) }
    )
}
