/*
 * Drives OrdersScreen through Compose UI tests under Robolectric, with StandInRule given the outer
 * rule order so it wraps the compose rule. Each test logs in and places an order with
 * loginAndOrder, then moves that order through states with the StandIn helpers markPaid and
 * shipOrder. It then checks what the screen shows: the tabs and search, continuing payment,
 * confirming pickup, logistics and resale. waitText polls for a text, toast reads the latest
 * toast, and none checks that a text has gone.
 */
package com.syromex.buyer.orders

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.checkout.loginAndOrder
import com.syromex.buyer.checkout.toast
import com.syromex.buyer.checkout.waitText
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.testing.markPaid
import com.syromex.buyer.testing.payAttempts
import com.syromex.buyer.testing.shipOrder
import com.syromex.buyer.ui.orders.OrdersScreen
import com.syromex.stubs.StandIn
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The orders tab, order detail, logistics and resale, against the stand-in. */
@RunWith(AndroidJUnit4::class)
class OrdersJobsTest {
    @get:Rule(order = 0) val stubs = StandInRule()

    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private val title = "星河樂團 2026 巡迴演唱會"

    /**
     * True when no node in the merged semantics tree shows exactly this text, so a wait on it ends
     * once a dialog or button has left the screen.
     */
    private fun none(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /**
     * Uses no-op callbacks and a fixed reset token, for tests that check neither login requests
     * nor tab resets.
     */
    private fun showOrders() = rule.setContent { OrdersScreen(onRequestAuth = {}, onOpenTicketPrice = {}, resetToAllToken = 0) }

    @Test
    fun ordersTabAsksForLoginThenListsOrdersByTabAndSearch() {
        var asked = false
        // Compose state read inside setContent, so bumping it below recomposes OrdersScreen with a
        // new resetToAllToken.
        val token = mutableIntStateOf(0)
        rule.setContent { OrdersScreen(onRequestAuth = { asked = true }, onOpenTicketPrice = {}, resetToAllToken = token.intValue) }
        // Before any login the screen offers a login button, and its click must reach
        // onRequestAuth.
        rule.onNodeWithText("登入").performClick()
        assertTrue(asked)
        loginAndOrder()
        rule.waitText(title)
        // The count of two holds only while a single pending order exists; a second pending order
        // would raise it.
        assertEquals(2, rule.onAllNodesWithText("待付款").fetchSemanticsNodes().size) // tab and card
        // Matched as a substring because the minute count in this text depends on how much time
        // has passed.
        rule.waitText("分鐘內付款", substring = true)
        rule.onNodeWithText("已結束").performClick()
        rule.waitText("暫無訂單")
        // Raising the token sends the screen back to the tab that lists every order, so the
        // pending order appears again.
        token.intValue++
        rule.waitText(title)
        // A fragment of the title keeps the order listed, while an unrelated tracking-style code
        // empties the list.
        rule.onNode(hasSetTextAction()).performTextReplacement("巡迴")
        rule.waitText(title)
        rule.onNode(hasSetTextAction()).performTextReplacement("SF999")
        rule.waitText("暫無訂單")
    }

    @Test
    fun detailContinuesPayWithTheChosenMethodAndConfirmsPickup() {
        // The returned order id is used below to read pay attempts and to advance the order's
        // state.
        val orderId = loginAndOrder()
        showOrders()
        rule.waitText(title)
        rule.onNodeWithText(title).performClick()
        rule.waitText("訂單詳情")
        rule.onNodeWithText("繼續支付").performClick()
        rule.onNodeWithText("PayPal").performClick()
        var started: Intent? = null
        // Choosing PayPal starts an outside activity; the loop polls Robolectric's queue of
        // started activities and keeps the first Intent it finds.
        rule.waitUntil(10_000) { shadowOf(rule.activity).nextStartedActivity?.also { started = it } != null }
        // The last pay attempt that StandIn recorded for this order must carry the method just
        // chosen.
        assertEquals("PAYPAL", StandIn.payAttempts(orderId).last().method)
        assertTrue(started!!.dataString!!.startsWith("https://buy.shop.example/pay/paypal/"))
        // WeChat's web pay opens over the detail, and system back closes only that.
        rule.onNodeWithText("繼續支付").performClick()
        rule.onNodeWithText("WeChat Pay").performClick()
        rule.waitText("正在打開微信支付…")
        // Back is dispatched on the UI thread because OnBackPressedDispatcher is meant to be
        // called from the main thread.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(5_000) { none("正在打開微信支付…") }
        rule.onNodeWithText("訂單詳情").assertExists()

        // The order is paid and shipped outside the UI, so the test goes back and reopens the
        // order to see the new state.
        StandIn.markPaid(orderId)
        StandIn.shipOrder(orderId)
        rule.onNodeWithText("←").performClick()
        rule.onNodeWithText(title).performClick()
        rule.waitText("待收電子憑證")
        rule.onNodeWithText("確認收憑證").performClick()
        // Confirming first opens a dialog, and only its confirm button completes the pickup.
        rule.onNodeWithText("確認收到門票？").assertExists()
        rule.onNodeWithText("確認取票").performClick()
        rule.waitText("已收憑證")
        assertEquals("已確認收票", rule.toast())
    }

    @Test
    fun logisticsShowsTheTraceAndResaleValidatesThenSubmitsThePrice() {
        val orderId = loginAndOrder()
        // Paid and shipped before the screen opens, so the detail offers both logistics and
        // resale.
        StandIn.markPaid(orderId)
        StandIn.shipOrder(orderId)
        showOrders()
        rule.waitText(title)
        rule.onNodeWithText(title).performClick()
        rule.waitText("物流信息")
        // The entry can sit below the fold, so it is scrolled into view before the click.
        rule.onNodeWithText("物流信息").performScrollTo().performClick()
        rule.waitText("SF1234567890")
        rule.onNodeWithText("快件已由賣家寄出").assertExists()
        rule.onNodeWithText("順豐速運").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitText("立即轉售")
        rule.onNodeWithText("立即轉售").performClick()
        val price = rule.onNode(hasSetTextAction())
        // An empty price must be refused with a toast, and the sheet stays open for a second try.
        price.performTextReplacement("")
        rule.onNodeWithText("確認轉售").performClick()
        assertEquals("請輸入大於 0 的每張售價", rule.toast())
        price.performTextReplacement("1500")
        rule.onNodeWithText("確認轉售").performClick()
        rule.waitText("轉售審核中")
        // The resale sheet closes once the submit succeeds.
        assertTrue(none("確認轉售"))
        assertEquals(
            "已提交轉售。請到網頁完成轉售賣家入駐，審核通過後會自動上架。平台不保證一定能賣出。",
            rule.toast(),
        )
        // Read from StandIn's store: without sellerRegistered being set here, the resale waits for
        // review, while OrdersRulesTest sets it first and gets a direct listing.
        assertEquals("pending_review", StandIn.withStore { s -> s.order(orderId)!!.resaleStatus })
    }
}
