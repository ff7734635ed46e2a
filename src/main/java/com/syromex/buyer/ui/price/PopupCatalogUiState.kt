/*
 * Holds the state of a screen that searches shows, lets one be picked with an event time, and
 * filters and sorts that show's offers. Every derived list below is recomputed on each read from
 * the stored fields, so a copy with a changed keyword or filter is enough to update the view. The
 * option lists supply the filter choices, and filteredOffers applies whichever choices are set.
 */
package com.syromex.buyer.ui.price

import com.syromex.buyer.data.remote.PopupTicketDto
import com.syromex.buyer.data.repository.TicketDateOption
import com.syromex.buyer.data.repository.TicketOfferRow

data class PopupCatalogUiState(
    val isLoading: Boolean = true,
    val loadingInventory: Boolean = false,
    val errorMessage: String? = null,
    val inventoryError: String? = null,
    val tickets: List<PopupTicketDto> = emptyList(),
    val keyword: String = "",
    val searchOpen: Boolean = false,
    val selectedTicket: PopupTicketDto? = null,
    val dateOptions: List<TicketDateOption> = emptyList(),
    val selectedEventTime: String = "",
    val offers: List<TicketOfferRow> = emptyList(),
    // Filters
    val filtersOpen: Boolean = false,
    val filterSeatArea: String = "",
    val filterZone: String = "",
    val filterTicketType: String = "",
    val filterQty: Int? = null,
    val filterIssuance: String = "",
    val priceSortAsc: Boolean = true,
) {
    /**
     * Matches the trimmed keyword case-insensitively against title, artist (null treated as empty)
     * and venue; a blank keyword keeps every ticket, and at most the first 80 results are
     * returned.
     */
    val filteredShows: List<PopupTicketDto>
        get() {
            val k = keyword.trim()
            val list =
                if (k.isEmpty()) {
                    tickets
                } else {
                    tickets.filter { t ->
                        t.displayTitle.contains(k, ignoreCase = true) ||
                            (t.artist ?: "").contains(k, ignoreCase = true) ||
                            t.venueText.contains(k, ignoreCase = true)
                    }
                }
            return list.take(80)
        }

    val seatAreaOptions: List<String> get() {
        // Price options of the selected ticket and seat areas of offers are trimmed, blanks
        // dropped, merged and deduplicated before sorting.
        val fromTicket = (selectedTicket?.priceOptions ?: emptyList()).map { it.trim() }.filter { it.isNotEmpty() }
        val fromOffers = offers.map { it.seatArea.trim() }.filter { it.isNotEmpty() }
        return (fromTicket + fromOffers).distinct().sortedWith(seatAreaComparator)
    }

    /**
     * Blank entries and the "—" placeholder are left out.
     */
    val zoneOptions: List<String> get() = offers.map { it.zone.trim() }.filter { it.isNotEmpty() && it != "—" }.distinct()
    /**
     * Counts of zero or less are dropped.
     */
    val qtyOptions: List<Int> get() = offers.map { it.consecutiveCount }.filter { it > 0 }.distinct().sorted()
    val issuanceOptions: List<String> get() = offers.map { it.issuanceLabel.trim() }.filter { it.isNotEmpty() && it != "—" }.distinct()

    val filteredOffers: List<TicketOfferRow>
        get() {
            var list = offers.filter { o ->
                if (filterSeatArea.isNotBlank() && o.seatArea != filterSeatArea) return@filter false
                if (filterZone.isNotBlank() && o.zone != filterZone) return@filter false
                if (filterTicketType.isNotBlank() && o.ticketType != filterTicketType) return@filter false
                // Quantity is a minimum: filterQty 2 keeps offers with 2, 3 or more.
                if (filterQty != null && o.consecutiveCount < filterQty) return@filter false
                if (filterIssuance.isNotBlank() && o.issuanceLabel != filterIssuance) return@filter false
                true
            }
            list = list.sortedWith { a, b ->
                val pa = a.priceAmount
                val pb = b.priceAmount
                // NaN prices are placed last in both directions, because these checks return
                // before the direction flip; prices 5, NaN, 3 sorted descending give 5, 3, NaN.
                if (pa.isNaN() && pb.isNaN()) return@sortedWith 0
                if (pa.isNaN()) return@sortedWith 1
                if (pb.isNaN()) return@sortedWith -1
                val cmp = pa.compareTo(pb)
                if (priceSortAsc) cmp else -cmp
            }
            return list
        }
}
