/*
 * Renders the price table row at a given index through PopupPriceRow, binding the buy callback to
 * that row.
 */
package com.syromex.buyer.ui.price

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.TicketOfferRow

internal class PopupPriceTableItem(
    private val items: List<TicketOfferRow>,
    private val onBuy: (TicketOfferRow) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Odd indices are striped: index 3 gives zebra true, index 4 false.
        PopupPriceRow(row = row, zebra = index % 2 == 1, onBuy = { onBuy(row) })
    }
}
