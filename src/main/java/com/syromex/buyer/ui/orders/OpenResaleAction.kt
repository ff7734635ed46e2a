/*
 * Builds a no-argument callback that calls openResale on the view model for one order.
 */
package com.syromex.buyer.ui.orders

import com.syromex.buyer.data.remote.BuyerOrderDto

internal fun openResaleAction(viewModel: OrdersViewModel, order: BuyerOrderDto): () -> Unit =
    { viewModel.openResale(order) }
