/*
 * Holds the ticket price screen's state as an immutable snapshot and derives what the screen shows
 * from it. Price pills come from the ticket's price options, or failing that from the offers' seat
 * areas. The visible offers are the stored offers filtered by quantity, price option, price range
 * and obstruction, then sorted by price.
 */
package com.syromex.buyer.ui.price

import com.syromex.buyer.data.remote.PopupTicketDto
import com.syromex.buyer.data.repository.TicketDateOption
import com.syromex.buyer.data.repository.TicketOfferRow

data class TicketListUiState(
    val isLoading: Boolean = true,
    val ticketId: String = "",
    val ticket: PopupTicketDto? = null,
    val dateOptions: List<TicketDateOption> = emptyList(),
    val selectedEventTime: String = "",
    val selectedQty: Int = 1,
    val selectedPriceOption: String = "",
    val priceSortAsc: Boolean = true,
    val offers: List<TicketOfferRow> = emptyList(),
    val filterPriceMin: Double = 0.0,
    val filterPriceMax: Double = 0.0,
    val filterPriceLow: Double = 0.0,
    val filterPriceHigh: Double = 0.0,
    val hideObstructed: Boolean = false,
    val showFilterDialog: Boolean = false,
    val showQtyDialog: Boolean = false,
    val errorMessage: String? = null
) {
    /** 有结构化档位时用 priceOptions；否则用 offer 的 seatArea 去重。 */
    val pricePills: List<String>
        get() {
            val fromOptions = ticket?.priceOptions.orEmpty()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            // Trimmed, non-blank options are used outright, and seat areas are only consulted when
            // none remain.
            if (fromOptions.isNotEmpty()) return fromOptions
            // distinct keeps the seat areas in the order they first appear.
            return offers.map { it.seatArea }
                .filter { it.isNotEmpty() }
                .distinct()
        }

    val visibleOffers: List<TicketOfferRow> get() = filterOffers(offers)

    /**
     * Sorting maps non-finite prices to positive infinity so they sit last in either direction,
     * negates the price for descending order, and orders equal prices by id.
     */
    fun filterOffers(source: List<TicketOfferRow>): List<TicketOfferRow> =
        source
            .filter { it.quantity >= selectedQty }
            .let { list ->
                if (selectedPriceOption.isNotBlank()) {
                    list.filter { it.seatArea == selectedPriceOption }
                } else {
                    list
                }
            }
            .let { list ->
                if (filterPriceMax >= filterPriceMin && filterPriceHigh >= filterPriceLow) {
                    // Applies only when both bound pairs are ordered: with low 50 and high 200,
                    // prices 50 and 120 stay while 250 and NaN are dropped.
                    list.filter { !it.priceAmount.isInfinite() && !it.priceAmount.isNaN() && it.priceAmount in filterPriceLow..filterPriceHigh }
                } else {
                    list
                }
            }
            .let { list ->
                if (hideObstructed) list.filter { !it.isObstructed } else list
            }
            .sortedWith(
                compareBy<TicketOfferRow> {
                    // 无效价格始终排在最后
                    if (it.priceAmount.isInfinite() || it.priceAmount.isNaN()) Double.POSITIVE_INFINITY
                    else if (priceSortAsc) it.priceAmount else -it.priceAmount
                }.thenBy { it.id }
            )
}
