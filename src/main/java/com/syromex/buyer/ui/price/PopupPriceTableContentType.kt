package com.syromex.buyer.ui.price

import com.syromex.buyer.data.repository.TicketOfferRow

internal class PopupPriceTableContentType(
    private val items: List<TicketOfferRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The row is looked up, but all rows share the same (null) content type.
        items[index]
        // An index outside items still throws, because the lookup runs first.
        return null
    }
}
