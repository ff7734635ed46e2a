/*
 * Holds the ticket-list screen state in one StateFlow, driven by user actions and repository
 * loads. Construction runs bootstrap, which resolves a ticket id from the navigation args and then
 * calls loadInventory; choosing another date calls loadInventory again. Each inventory load takes
 * a new sequence number, so only the newest response writes offers, dates and price bounds.
 * Quantity, sort, price-range and obstruction settings live in the same state and change only
 * locally; the filter bounds come from priceBounds over the loaded offers.
 */
package com.syromex.buyer.ui.price

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.repository.TicketOfferRow
import com.syromex.buyer.data.repository.TicketRepository
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TicketListViewModel(
    private val ticketRepository: TicketRepository,
    private val args: TicketListArgs,
) : ViewModel() {

    /**
     * Only this ViewModel writes the state; the UI reads it through uiState.
     */
    private val _uiState = MutableStateFlow(TicketListUiState())
    val uiState: StateFlow<TicketListUiState> = _uiState.asStateFlow()

    /**
     * Set by the first successful load, so the quantity dialog opens automatically only once per
     * ViewModel, even across reloads.
     */
    private var qtyPromptShown = false
    /**
     * Set after the first successful load, so the bootstrap's event-time realignment reload
     * happens at most once.
     */
    private var eventTimeAligned = false
    // Incremented per inventory request; results of older requests are ignored.
    private var inventorySeq = 0

    init {
        bootstrap()
    }

    fun selectDate(eventTime: String) {
        // Picking the date already selected does nothing and triggers no reload; a new date also
        // clears the chosen price option before offers reload.
        if (_uiState.value.selectedEventTime == eventTime) return
        _uiState.update { it.copy(selectedEventTime = eventTime, selectedPriceOption = "") }
        loadInventory(
            ticketId = _uiState.value.ticketId,
            eventTime = eventTime,
            alignFirstEventTime = false,
        )
    }

    fun selectQty(qty: Int) {
        // Quantity is kept within 1..6, so 9 is stored as 6 and 0 as 1.
        _uiState.update { it.copy(selectedQty = qty.coerceIn(1, 6)) }
    }

    fun confirmQty() {
        val q = _uiState.value.selectedQty.coerceIn(1, 6)
        _uiState.update { it.copy(selectedQty = q, showQtyDialog = false) }
    }

    fun closeQtyDialog() {
        _uiState.update { it.copy(showQtyDialog = false, selectedQty = it.selectedQty.coerceIn(1, 6)) }
    }

    fun openQtyDialog() {
        _uiState.update { it.copy(showQtyDialog = true) }
    }

    fun selectPriceOption(option: String) {
        _uiState.update { it.copy(selectedPriceOption = option) }
    }

    fun togglePriceSort() {
        _uiState.update { it.copy(priceSortAsc = !it.priceSortAsc) }
    }

    fun openFilterDialog() {
        val s = _uiState.value
        val (min, max) = priceBounds(s.offers)
        // Pulls the stored range inside the current offers' bounds; with bounds 500..2000, a
        // stored 300..800 becomes 500..800.
        val low = s.filterPriceLow.coerceIn(min, max)
        val high = s.filterPriceHigh.coerceIn(min, max)
        // An inverted range falls back to the full price span.
        _uiState.update {
            it.copy(
                showFilterDialog = true,
                filterPriceMin = min,
                filterPriceMax = max,
                filterPriceLow = if (high >= low) low else min,
                filterPriceHigh = if (high >= low) high else max,
            )
        }
    }

    fun closeFilterDialog() {
        _uiState.update { it.copy(showFilterDialog = false) }
    }

    fun setPriceRange(low: Double, high: Double) {
        val s = _uiState.value
        // Both ends are clamped to the dialog bounds, then ordered, so a call with 1500 and 800
        // stores low 800 and high 1500.
        val lo = low.coerceIn(s.filterPriceMin, s.filterPriceMax)
        val hi = high.coerceIn(s.filterPriceMin, s.filterPriceMax)
        _uiState.update {
            it.copy(
                filterPriceLow = minOf(lo, hi),
                filterPriceHigh = maxOf(lo, hi),
            )
        }
    }

    fun toggleHideObstructed() {
        _uiState.update { it.copy(hideObstructed = !it.hideObstructed) }
    }

    fun clearFilter() {
        // Resets to the bounds last stored by a load or openFilterDialog, not bounds recomputed
        // from the offers.
        val s = _uiState.value
        _uiState.update {
            it.copy(
                filterPriceLow = s.filterPriceMin,
                filterPriceHigh = s.filterPriceMax,
                hideObstructed = false,
            )
        }
    }

    private fun bootstrap() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            val resolved = ticketRepository.resolveTicketId(
                args.sessionBuyUrl,
                args.ticketUrl,
                args.title,
                args.pageUrl,
            )
            // A null or blank id ends startup with an error, and no inventory load is made.
            if (resolved.isNullOrBlank()) {
                _uiState.update {
                    it.copy(isLoading = false, errorMessage = "找不到對應購票頁")
                }
                return@launch
            }
            _uiState.update { it.copy(ticketId = resolved) }
            loadInventory(
                ticketId = resolved,
                eventTime = args.sessionEventTime,
                alignFirstEventTime = true,
            )
        }
    }

    private fun loadInventory(
        ticketId: String,
        eventTime: String?,
        alignFirstEventTime: Boolean,
    ) {
        // Captured before launching; any later call increments inventorySeq, so this coroutine's
        // result is then dropped by the checks below. A blank event time reaches loadOffers as
        // null.
        val seq = ++inventorySeq
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                ticketRepository.loadOffers(
                    ticketId,
                    eventTime?.takeIf { it.isNotBlank() },
                )
            }.onSuccess { (ticket, offers) ->
                if (seq != inventorySeq) return@launch
                // The selection prefers the repository's match for the requested time, then the
                // first date option, else empty; empty falls back to the requested eventTime when
                // stored.
                val dates = ticketRepository.dateOptions(ticket?.eventTime)
                val selected = ticketRepository.matchEventTime(ticket?.eventTime, eventTime)
                    ?: dates.firstOrNull()?.value
                    .orEmpty()
                // Every successful load resets the price filter to the full span of the new
                // offers.
                val (min, max) = priceBounds(offers)
                val shouldPrompt = !qtyPromptShown
                qtyPromptShown = true
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        ticket = ticket,
                        offers = offers,
                        dateOptions = dates,
                        selectedEventTime = if (selected.isNotBlank()) selected else eventTime.orEmpty(),
                        filterPriceMin = min,
                        filterPriceMax = max,
                        filterPriceLow = min,
                        filterPriceHigh = max,
                        showQtyDialog = shouldPrompt || it.showQtyDialog,
                    )
                }
                // Reload once with the event time the repository matched, if it differs from the requested one.
                if (alignFirstEventTime && !eventTimeAligned && selected.isNotBlank() && selected != eventTime) {
                    // Only the bootstrap load passes alignFirstEventTime, and the flag is set
                    // before the nested reload, so at most one realignment reload happens.
                    eventTimeAligned = true
                    loadInventory(ticketId, selected, false)
                } else {
                    // Also set when no realignment is needed, so later loads never try it.
                    eventTimeAligned = true
                }
            }.onFailure { e ->
                if (seq != inventorySeq) return@launch
                // An IOException gets a fixed no-network message; other failures show the
                // exception message, or a generic message when it is null.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = when (e) {
                            is IOException -> "目前沒有網絡，連線後即可載入購票頁"
                            else -> e.message ?: "獲取庫存失敗"
                        },
                    )
                }
            }
        }
    }

    private fun priceBounds(offers: List<TicketOfferRow>): Pair<Double, Double> {
        val prices = offers.map { it.priceAmount }.filter { it.isFinite() }
        // Non-finite prices are ignored, so NaN and 1200 give bounds 1200 to 1200; with no finite
        // price both bounds are 0.0.
        if (prices.isEmpty()) return 0.0 to 0.0
        return prices.min() to prices.max()
    }
}
