/*
 * Tests TicketRepository and the price view models against FakeApi, whose inventory call suspends
 * on one CompletableDeferred per ticket id until the test completes it. This lets a test choose
 * the order in which answers arrive, so it can check late answers for a selection that was
 * replaced or cleared. Main is swapped for UnconfinedTestDispatcher around each test, so
 * view-model coroutines run eagerly and state can be read right after each call. The companion
 * builds tickets, inventory and offer rows with only the fields a test needs.
 */
package com.syromex.buyer.price

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.data.remote.BuyerPathResolveDto
import com.syromex.buyer.data.remote.CheckoutPricingDto
import com.syromex.buyer.data.remote.PopupTicketDto
import com.syromex.buyer.data.remote.TicketApi
import com.syromex.buyer.data.remote.TicketInventoryDto
import com.syromex.buyer.data.remote.TicketInventoryPayload
import com.syromex.buyer.data.repository.TicketOfferRow
import com.syromex.buyer.data.repository.TicketRepository
import com.syromex.buyer.ui.price.PopupCatalogUiState
import com.syromex.buyer.ui.price.PopupCatalogViewModel
import com.syromex.buyer.ui.price.SeatConfirmArgs
import com.syromex.buyer.ui.price.SeatConfirmViewModel
import com.syromex.buyer.ui.price.TicketListArgs
import com.syromex.buyer.ui.price.TicketListViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the price jobs rest on, against a TicketApi whose answers the test controls. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class PriceRulesTest {
    /**
     * Only the catalog and inventory calls carry test data; the other two throw if reached.
     */
    private class FakeApi : TicketApi {
        var catalog = emptyList<PopupTicketDto>()
        /**
         * Keyed by ticket id, and filled through getOrPut, so the request and the answer share one
         * deferred whichever comes first.
         */
        val pending = mutableMapOf<String, CompletableDeferred<TicketInventoryPayload>>()
        override suspend fun getPopupCatalog(timestamp: Long, locale: String, headerLocale: String) = catalog
        override suspend fun resolveByBuyerPath(slug: String, locale: String, headerLocale: String): BuyerPathResolveDto = error("unused")
        /**
         * Suspends the caller until the test completes or fails the deferred for this id.
         */
        override suspend fun getPublicInventory(ticketId: String, eventTime: String?, locale: String, headerLocale: String) =
            pending.getOrPut(ticketId) { CompletableDeferred() }.await()
        override suspend fun getCheckoutPricing(
            ticketId: String, seatCategoryId: String, quantity: Int, deliveryMethod: String?, isVip: String?,
            promotionCode: String?, locale: String, headerLocale: String,
        ): CheckoutPricingDto = error("unused")
        /**
         * Completes the id's deferred with a future-dated ticket and the given stock; a deferred
         * that is already complete is left as it was.
         */
        fun answer(id: String, vararg inv: TicketInventoryDto) =
            pending.getOrPut(id) { CompletableDeferred() }.complete(TicketInventoryPayload(ticket(id, FUTURE), inv.toList()))
    }

    private val api = FakeApi()
    private val repo = TicketRepository(api)

    /**
     * Coroutines on viewModelScope run at once up to their first suspension and resume as soon as
     * a deferred completes, so no scheduler needs advancing.
     */
    @Before fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @After fun tearDown() = Dispatchers.resetMain()

    @Test
    fun seatAreasMergeDistinctAndSortNumericallyThenByName() {
        val state = PopupCatalogUiState(
            selectedTicket = ticket("1", FUTURE).copy(priceOptions = listOf("$1280", " $580 ", "VIP")),
            offers = listOf(row("a", seatArea = "$880"), row("b", seatArea = "$580"), row("c", seatArea = "Area 10"), row("d", seatArea = "Area 2")),
        )
        // Labels from the price options and the offers are trimmed and merged without duplicates,
        // then ordered by the number in them: 2, 10, 580, 880, 1280. VIP has no number and comes
        // last.
        assertEquals(listOf("Area 2", "Area 10", "$580", "$880", "$1280", "VIP"), state.seatAreaOptions)
    }

    @Test
    fun filtersOptionListsAndPriceSortWithNaNLast() {
        // Positional fields: id, seatArea, zone, type, issuance, consecutive count and price.
        val offers = listOf(
            row("a", "$880", "B1", "電子票", "演出前4日出票", 4, 1300.0),
            row("b", "$880", "—", "紙質票", "—", 2, 900.0),
            row("c", "$580", "C1", "紙質票", "演出日面交", 1, Double.NaN),
            row("d", "$580", "C1", "電子票", "", 0, 500.0),
        )
        val s = PopupCatalogUiState(offers = offers)
        // The zone placeholder — is left out of the options.
        assertEquals(listOf("B1", "C1"), s.zoneOptions)
        // Counts of zero are dropped, and the rest are kept distinct and ascending.
        assertEquals(listOf(1, 2, 4), s.qtyOptions)
        // Blank and — issuance labels are dropped.
        assertEquals(listOf("演出前4日出票", "演出日面交"), s.issuanceOptions)
        fun ids(st: PopupCatalogUiState) = st.filteredOffers.map { it.id }
        // Ascending by price, 500, 900 and 1300, with NaN last; in the descending order below NaN
        // stays last.
        assertEquals(listOf("d", "b", "a", "c"), ids(s))
        assertEquals(listOf("a", "b", "d", "c"), ids(s.copy(priceSortAsc = false)))
        // Keeps offers with at least two consecutive seats, a with 4 and b with 2, in price order.
        assertEquals(listOf("b", "a"), ids(s.copy(filterQty = 2)))
        assertEquals(listOf("d", "c"), ids(s.copy(filterZone = "C1")))
        assertEquals(listOf("b"), ids(s.copy(filterSeatArea = "$880", filterTicketType = "紙質票")))
        assertEquals(listOf("c"), ids(s.copy(filterIssuance = "演出日面交")))
    }

    @Test
    fun catalogDropsShowsWithNoFutureDateAndLateInventoryAnswersAreIgnored() {
        // Shows with only past dates or no date are dropped, while TBA is kept; for a mixed list,
        // only the future date is offered.
        api.catalog = listOf(ticket("past", PAST), ticket("mixed", "$PAST,$FUTURE"), ticket("tba", "TBA"), ticket("none", null))
        assertEquals(listOf("mixed", "tba"), runBlocking { repo.loadCatalog() }.map { it.idText })
        assertEquals(listOf(FUTURE), repo.dateOptions("$PAST,$FUTURE").map { it.value })

        val vm = PopupCatalogViewModel(repo)
        vm.selectTicket(ticket("1", FUTURE))
        vm.selectTicket(ticket("2", FUTURE))
        // Ticket 1 was replaced before its answer, so answering 2 first and then 1 checks that the
        // late old offers are not written over the new ones.
        api.answer("2", inv("new", 1))
        api.answer("1", inv("old", 1))
        assertEquals(listOf("new"), vm.uiState.value.offers.map { it.id })
        assertEquals("2", vm.uiState.value.selectedTicket?.idText)
        assertFalse(vm.uiState.value.loadingInventory)
        // A failed current request clears the offers and shows the fallback message.
        api.pending.remove("2")
        vm.refreshInventory()
        api.pending.getValue("2").completeExceptionally(RuntimeException())
        assertEquals("載入票價失敗" to emptyList<TicketOfferRow>(), vm.uiState.value.inventoryError to vm.uiState.value.offers)
        // An answer that comes after the selection was cleared, or replaced by a show with no dates, is ignored too.
        vm.selectTicket(ticket("3", FUTURE))
        // Clearing the selection before the answer arrives must leave nothing selected and loading
        // off.
        vm.clearSelection()
        api.answer("3", inv("cleared", 1))
        assertEquals(null to false, vm.uiState.value.selectedTicket to vm.uiState.value.loadingInventory)
        vm.selectTicket(ticket("4", FUTURE))
        // Selecting a show with no date leaves offers empty and loading off, and the older answer
        // for 4 does not fill them in.
        vm.selectTicket(ticket("5", null))
        api.answer("4", inv("replaced", 1))
        with(vm.uiState.value) { assertEquals(listOf("5", "", false), listOf(selectedTicket?.idText, offers.joinToString(), loadingInventory)) }
    }

    @Test
    fun quantityIsClampedToOneThroughSixAndTheStock() {
        api.answer("7", inv("i1", 3))
        // Five are asked for with 3 in stock, so the quantity starts at 3.
        val seat = SeatConfirmViewModel(repo, SeatConfirmArgs("7", "i1", FUTURE, 5))
        assertEquals(3, seat.uiState.value.selectedQty)
        seat.setQty(0)
        assertEquals(1, seat.uiState.value.selectedQty)
        seat.setQty(10)
        assertEquals(3, seat.uiState.value.selectedQty)
        // The cap stays at 6 even with 20 in stock.
        assertEquals(6, seat.uiState.value.copy(inventory = inv("x", 20)).maxQty)

        // With no stock known, this view model clamps only to the range 1 to 6.
        val list = TicketListViewModel(repo, TicketListArgs("", "/buyer/tickets/7", FUTURE, "", ""))
        list.selectQty(9)
        assertEquals(6, list.uiState.value.selectedQty)
        list.selectQty(0)
        assertEquals(1, list.uiState.value.selectedQty)
    }

    private companion object {
        /**
         * The dates lie far enough apart that PAST is always past and FUTURE always future
         * whenever the tests run.
         */
        const val PAST = "2020-01-01 20:00:00"
        const val FUTURE = "2099-01-01 20:00:00"

        fun ticket(id: String, eventTime: String?) = PopupTicketDto(id = id, title = "T$id", eventTime = eventTime)

        fun inv(id: String, qty: Int) = TicketInventoryDto(id = id, quantity = qty, price = 100)

        fun row(
            id: String, seatArea: String = "", zone: String = "—", type: String = "", issuance: String = "",
            consecutive: Int = 0, price: Double = 1.0,
        ) = TicketOfferRow(
            id = id, zoneLine = "", rowSeatLine = "", ticketType = type, priceLabel = "", priceAmount = price,
            issuanceLabel = issuance, storeName = "", seatArea = seatArea, quantity = 1, zone = zone,
            consecutiveCount = consecutive,
        )
    }
}
