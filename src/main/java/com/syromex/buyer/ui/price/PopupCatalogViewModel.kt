/*
 * Drives a ticket price screen: on creation it loads the catalog from TicketRepository, then lets
 * the user search, pick a ticket and date, and narrow the offers with filters and a price sort.
 * All screen state is one PopupCatalogUiState in a MutableStateFlow, replaced through copy inside
 * update. Picking a ticket or a date starts an inventory load in viewModelScope. inventorySeq tags
 * each load, so a result from a replaced request is dropped. The filter and sort setters only
 * record the user's choice in state.
 */
package com.syromex.buyer.ui.price

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.remote.PopupTicketDto
import com.syromex.buyer.data.repository.TicketRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PopupCatalogViewModel(
    private val ticketRepository: TicketRepository,
) : ViewModel() {

    // Incremented per inventory request and per change of selection; results of older requests are ignored.
    private var inventorySeq = 0

    private val _uiState = MutableStateFlow(PopupCatalogUiState())
    val uiState: StateFlow<PopupCatalogUiState> = _uiState.asStateFlow()

    init {
        reload()
    }

    fun onKeywordChange(value: String) {
        _uiState.update { it.copy(keyword = value, searchOpen = true) }
    }

    fun openSearch() {
        _uiState.update { it.copy(searchOpen = true) }
    }

    fun closeSearch() {
        _uiState.update { it.copy(searchOpen = false) }
    }

    fun clearSelection() {
        // Bumping the counter makes any inventory load still running stale, so it cannot put
        // offers back after the selection is cleared.
        inventorySeq++
        _uiState.update {
            // Empties the keyword and reopens search, and puts filters and sort back to the same
            // defaults selectTicket uses.
            it.copy(
                loadingInventory = false,
                inventoryError = null,
                keyword = "",
                searchOpen = true,
                selectedTicket = null,
                dateOptions = emptyList(),
                selectedEventTime = "",
                offers = emptyList(),
                filtersOpen = false,
                filterSeatArea = "",
                filterZone = "",
                filterTicketType = "",
                filterQty = null,
                filterIssuance = "",
                priceSortAsc = true,
            )
        }
    }

    fun selectTicket(ticket: PopupTicketDto) {
        // The first date option becomes the default date. With no options the date is "" and no
        // inventory load starts.
        val options = ticketRepository.dateOptions(ticket.eventTime)
        val firstDateTime = options.firstOrNull()?.value.orEmpty()
        // Bumped before the state changes so older loads are ignored. loadInventory bumps the
        // counter again for its own request.
        inventorySeq++
        _uiState.update {
            it.copy(
                loadingInventory = false,
                inventoryError = null,
                selectedTicket = ticket,
                keyword = ticket.displayTitle,
                searchOpen = false,
                dateOptions = options,
                selectedEventTime = firstDateTime,
                offers = emptyList(),
                filtersOpen = false,
                filterSeatArea = "",
                filterZone = "",
                filterTicketType = "",
                filterQty = null,
                filterIssuance = "",
                priceSortAsc = true,
            )
        }
        if (firstDateTime.isNotBlank()) {
            loadInventory(ticket.idText, firstDateTime)
        }
    }

    fun selectDate(eventTime: String) {
        val ticket = _uiState.value.selectedTicket ?: return
        // Picking the date already selected does nothing, so it does not trigger a duplicate load.
        if (_uiState.value.selectedEventTime == eventTime) return
        _uiState.update {
            it.copy(
                selectedEventTime = eventTime,
            )
        }
        loadInventory(ticket.idText, eventTime)
    }

    fun refreshInventory() {
        val ticket = _uiState.value.selectedTicket ?: return
        // A blank selected date is passed on and becomes null inside loadInventory.
        loadInventory(ticket.idText, _uiState.value.selectedEventTime)
    }

    fun toggleFilters() {
        _uiState.update { it.copy(filtersOpen = !it.filtersOpen) }
    }

    fun setFilterSeatArea(value: String) {
        _uiState.update { it.copy(filterSeatArea = value) }
    }

    fun setFilterZone(value: String) {
        _uiState.update { it.copy(filterZone = value) }
    }

    fun setFilterTicketType(value: String) {
        _uiState.update { it.copy(filterTicketType = value) }
    }

    fun setFilterQty(value: Int?) {
        _uiState.update { it.copy(filterQty = value) }
    }

    fun setFilterIssuance(value: String) {
        _uiState.update { it.copy(filterIssuance = value) }
    }

    fun setPriceSortAsc(asc: Boolean) {
        _uiState.update { it.copy(priceSortAsc = asc) }
    }

    fun reload() {
        viewModelScope.launch {
            // Clears any earlier error so a retry does not keep showing the old message.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching { ticketRepository.loadCatalog() }
                .onSuccess { catalog ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = null, tickets = catalog) }
                }
                .onFailure { err ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = err.message ?: "載入 popup 失敗") }
                }
        }
    }

    private fun loadInventory(ticketId: String, eventTime: String) {
        // Each load captures its own number. For example, selectTicket raises the counter to 1 and
        // this load takes 2. If the user picks another date before it returns, the counter reaches
        // 3, and the result tagged 2 is discarded.
        val seq = ++inventorySeq
        viewModelScope.launch {
            _uiState.update { it.copy(loadingInventory = true, inventoryError = null) }
            // A blank event time is sent as null instead of an empty string.
            runCatching { ticketRepository.loadOffers(ticketId, eventTime.ifBlank { null }) }
                .onSuccess { (detail, offers) ->
                    if (seq != inventorySeq) return@launch
                    // Uses the event time from the returned detail when there is one, and
                    // otherwise the selected ticket's.
                    val eventBase = detail?.eventTime ?: _uiState.value.selectedTicket?.eventTime
                    val dateOpts = ticketRepository.dateOptions(eventBase)
                    _uiState.update {
                        it.copy(
                            loadingInventory = false,
                            inventoryError = null,
                            selectedTicket = detail?.copy(id = ticketId) ?: it.selectedTicket,
                            dateOptions = dateOpts.ifEmpty { it.dateOptions },
                            offers = offers,
                        )
                    }
                }
                .onFailure { err ->
                    if (seq != inventorySeq) return@launch
                    // On failure the old offers are cleared, so they are never shown next to the
                    // error.
                    _uiState.update {
                        it.copy(
                            loadingInventory = false,
                            inventoryError = err.message ?: "載入票價失敗",
                            offers = emptyList(),
                        )
                    }
                }
        }
    }
}
