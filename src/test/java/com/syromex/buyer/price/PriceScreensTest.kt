/*
 * Renders TicketListScreen and SeatConfirmScreen on their own and captures what each passes to its
 * callback, so the hand-off is checked through the args. Data comes from StandIn through
 * StandInRule, which wraps the compose rule. waitText polls for up to 20 seconds because loading
 * is asynchronous.
 */
package com.syromex.buyer.price

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.ui.checkout.CheckoutArgs
import com.syromex.buyer.ui.price.SeatConfirmArgs
import com.syromex.buyer.ui.price.SeatConfirmScreen
import com.syromex.buyer.ui.price.TicketListArgs
import com.syromex.buyer.ui.price.TicketListScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Ticket list and seat confirm screens against the stand-in (show 101 = 星河樂團). */
@RunWith(AndroidJUnit4::class)
class PriceScreensTest {
    @get:Rule(order = 0) val stubs = StandInRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    private fun waitText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun ticketListAsksQuantityThenHandsOnTheChosenOffer() {
        // Set by onSelectOffer; the assertions read it after the click.
        var picked: SeatConfirmArgs? = null
        rule.setContent {
            TicketListScreen(TicketListArgs("", "/buyer/tickets/101", "", "星河", ""), onBack = {}, onSelectOffer = { picked = it })
        }
        waitText("購買數量")
        // Choosing 2 tickets filters out offers with too little stock.
        rule.onNodeWithText("2 張").performClick()
        rule.onNodeWithText("確定").performClick()
        // 5003 (HK$820, 1 ticket) drops out at 2 tickets, so the cheapest left (5002, HK$1450) comes first.
        waitText("HK$1450.00")
        rule.onAllNodesWithText("選擇").onFirst().performClick()
        val args = picked!!
        // The three values are compared as one list, so a failure shows all of them together.
        assertEquals(listOf("101", "5002", "2"), listOf(args.ticketId, args.inventoryId, args.quantity.toString()))
        // The handed-on args must carry a non-blank event time.
        assertTrue(args.eventTime.isNotBlank())
    }

    @Test
    fun seatConfirmClampsQuantityToStockThenContinues() {
        var checkout: CheckoutArgs? = null
        // Asks for 9, which is more than this offer's stock.
        rule.setContent { SeatConfirmScreen(SeatConfirmArgs("101", "5002", "", 9), onBack = {}, onContinue = { checkout = it }) }
        // 5002 has 4 tickets: the asked-for 9 becomes 4, and + stays there.
        waitText("4 張")
        rule.onNodeWithText("+").performClick()
        // Pressing + at the stock limit leaves the quantity at 4.
        rule.onNodeWithText("4 張").assertExists()
        rule.onNodeWithText("-").performClick()
        waitText("3 張")
        // performScrollToNode fails if no node matches, so this also asserts that the description
        // is in the list.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("星河樂團全新巡迴演唱會，全長約 150 分鐘。"))
        rule.onNodeWithText("下一步").performClick()
        // Checkout gets the same ids and event time as given, with the final quantity of 3.
        assertEquals(CheckoutArgs("101", "5002", "", 3), checkout)
    }
}
