/*
 * Turns an index into a key by calling the supplied function with the index and the row there.
 */
package com.syromex.buyer.ui.price

import com.syromex.buyer.data.repository.TicketOfferRow

internal class PopupPriceTableKey(
    private val key: (Int, TicketOfferRow) -> Any,
    private val items: List<TicketOfferRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
