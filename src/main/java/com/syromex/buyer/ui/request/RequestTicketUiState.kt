/*
 * Holds the whole ticket-request screen state as one immutable value, with defaults for the form,
 * the ticket search, the wallet and login prompts, the waiting view and the buyer's own request
 * list. Derived getters compute the search results, parsed quantity, deposit and filtered request
 * list from the stored fields, so each copy of the state yields matching values.
 */
package com.syromex.buyer.ui.request

import com.syromex.buyer.data.remote.MatchTicketDto
import com.syromex.buyer.data.remote.MatchTicketOptionsDto
import com.syromex.buyer.data.repository.RequestDemand
import com.syromex.buyer.data.repository.SM_DEPOSIT_PER_TICKET

data class RequestTicketUiState(
    val page: RequestTicketPage = RequestTicketPage.FORM,
    val isLoadingTickets: Boolean = true,
    val tickets: List<MatchTicketDto> = emptyList(),
    val keyword: String = "",
    val searchOpen: Boolean = false,
    val selectedTicket: MatchTicketDto? = null,
    val options: MatchTicketOptionsDto? = null,
    val loadingOptions: Boolean = false,
    val selectedEventTime: String = "",
    val selectedZones: List<String> = emptyList(),
    val priceTier: String = "",
    val quantityText: String = "2",
    val seatGroup: String = "pair",
    val budgetText: String = "",
    val budgetHint: String = "請先選擇票檔",
    val budgetWarn: String = "",
    val budgetError: String = "",
    val acceptTwoPairs: Boolean = false,
    val acceptSingle: Boolean = false,
    val preferElectronic: Boolean = false,
    val needConsecutive: Boolean = true,
    val contactName: String = "",
    val phoneCode: String = "+852",
    val contactPhone: String = "",
    val contactAddress: String = "",
    val remark: String = "",
    val termsAgreed: Boolean = true,
    val loginHint: String = "提交求票前須登入買家賬號。",
    val formError: String = "",
    val submitting: Boolean = false,
    val walletAvailable: Double? = null,
    val showLoginPrompt: Boolean = false,
    val showBalancePrompt: Boolean = false,
    val requiredDeposit: Double = 0.0,
    val waitingDemand: RequestDemand? = null,
    val waitingLoading: Boolean = false,
    val waitingError: String = "",
    val myRequests: List<RequestDemand> = emptyList(),
    val myRequestsLoading: Boolean = false,
    val myRequestsError: String = "",
    val listFilter: RequestListFilter = RequestListFilter.ALL,
    val actionMessage: String = "",
    val confirmCancel: Boolean = false,
    val confirmPay: Boolean = false,
) {
    // A blank or whitespace-only keyword shows just the first 12 tickets. Otherwise a ticket is
    // kept when its title, artist or venue contains the trimmed keyword, ignoring case, and the
    // result is capped at 20.
    val filteredTickets: List<MatchTicketDto>
        get() {
            val kw = keyword.trim()
            if (kw.isEmpty()) return tickets.take(12)
            return tickets.filter {
                // A null artist becomes an empty string, which never contains a non-empty keyword,
                // so such tickets match only on title or venue.
                it.displayTitle.contains(kw, ignoreCase = true) ||
                    (it.artist ?: "").contains(kw, ignoreCase = true) ||
                    it.venueText.contains(kw, ignoreCase = true)
            }.take(20)
        }

    val hotTickets: List<MatchTicketDto>
        get() = tickets.take(6)

    // Non-numeric, zero or negative text all give 0. For example, " 3 " gives 3 and "-1" gives 0,
    // so the deposit below is never negative.
    val quantity: Int
        get() = quantityText.trim().toIntOrNull()?.takeIf { it > 0 } ?: 0

    // Deposit of 300 per requested ticket
    val depositTotal: Double
        get() = quantity.coerceAtLeast(0) * SM_DEPOSIT_PER_TICKET

    val filteredRequests: List<RequestDemand>
        get() = myRequests.filter { d ->
            when (listFilter) {
                RequestListFilter.ALL -> true
                RequestListFilter.WAITING_SELLER -> d.status == "waiting_seller"
                // Two backend status strings land in the same tab.
                RequestListFilter.WAITING_PAYMENT ->
                    d.status == "waiting_payment" || d.status == "pending_payment"
                RequestListFilter.WAITING_MATCHING ->
                    d.status == "waiting_matching" || d.status == "top3_ready"
                RequestListFilter.OTHER -> {
                    // These strings must stay in step with those matched by the branches above.
                    // Otherwise a status could appear both in its own tab and under OTHER.
                    val known = setOf(
                        "waiting_seller", "waiting_payment", "pending_payment",
                        "waiting_matching", "top3_ready",
                    )
                    // Any status not listed here, including new ones, still shows under OTHER.
                    d.status !in known
                }
            }
        }
}
