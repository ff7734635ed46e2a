/*
 * Draws the offer row at a lazy-list index as a PurchaseOfferCard.
 */
package com.syromex.buyer.ui.price

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syromex.buyer.data.repository.TicketOfferRow

internal class PurchaseOfferItemContent(
    private val items: List<TicketOfferRow>,
    private val onSelectOffer: (TicketOfferRow) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {

        val row = items[index]
        // The click lambda captures this row, so a tap passes the displayed offer to
        // onSelectOffer.
        PurchaseOfferCard(
            row,
            { onSelectOffer(row) },
        )

    }
}
