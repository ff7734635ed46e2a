/*
 * Builds a no-argument callback that opens the given order through the view model.
 */
package com.syromex.buyer.ui.orders

import com.syromex.buyer.data.remote.BuyerOrderDto

internal fun openOrderAction(viewModel: OrdersViewModel, order: BuyerOrderDto): () -> Unit =
    { viewModel.openOrder(order) }
