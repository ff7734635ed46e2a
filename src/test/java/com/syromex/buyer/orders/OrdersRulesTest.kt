/*
 * Checks the rules in BuyerOrderDisplay and the state handling in OrdersViewModel. The display
 * rules are fed hand-built BuyerOrderDto values from order(), which sets only status, ticket type,
 * pending proof and delivery method. The view-model tests use the app's repositories behind
 * StandInRule, and they poll with until because loads finish asynchronously.
 */
package com.syromex.buyer.orders

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.checkout.app
import com.syromex.buyer.checkout.loginAndOrder
import com.syromex.buyer.checkout.until
import com.syromex.buyer.data.remote.AuthUser
import com.syromex.buyer.data.remote.BuyerOrderDto
import com.syromex.buyer.data.remote.BuyerOrderShipmentDto
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.testing.markPaid
import com.syromex.buyer.ui.orders.*
import com.syromex.buyer.ui.orders.BuyerOrderBucket.*
import com.syromex.stubs.StandIn
import java.time.Instant
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the orders jobs rest on: buckets, status text, tabs, countdown, search, pickup, resale. */
@RunWith(AndroidJUnit4::class)
class OrdersRulesTest {
    @get:Rule val stubs = StandInRule()

    /**
     * proof is Any? because the tests pass both a string and a number as hasPendingProof.
     */
    private fun order(status: String?, type: String? = null, proof: Any? = null, delivery: String? = null) =
        BuyerOrderDto(status = status, ticketType = type, hasPendingProof = proof, deliveryMethod = delivery)

    @Test
    fun bucketStatusTextAndTabsFollowTheStatus() {
        // One expected bucket, status text and space-joined list of matching tabs per order.
        data class Row(val o: BuyerOrderDto, val bucket: BuyerOrderBucket, val text: String, val tabs: String)
        listOf(
            Row(order("pending"), PENDING, "待付款", "ALL UNPAID ONGOING"),
            Row(order(" PENDING ", proof = "true"), PENDING_PROOF, "已付款待審核", "ALL UNPAID ONGOING"),
            Row(order("paid"), PICKUP, "已付款", "ALL ONGOING"),
            Row(order("shipped"), PICKUP, "待取票", "ALL ONGOING"),
            Row(order("shipped", type = "電子票"), PICKUP, "待收電子憑證", "ALL ONGOING"),
            Row(order("buyer_received", type = "electronic"), RECEIVED, "已收憑證", "ALL ONGOING"),
            Row(order("completed"), PICKED, "已取票", "ALL ENDED"),
            Row(order("cancelled"), CANCELLED, "已取消", "ALL ENDED"),
            Row(order("refunded"), REFUNDED, "已退款", "ALL ENDED"),
            Row(order("breached"), BREACHED, "已違約", "ALL ENDED"),
            Row(order("on_hold"), UNKNOWN, "on_hold", "ALL"),
            Row(order(null), UNKNOWN, "處理中", "ALL"),
        ).forEach { r ->
            val tabs = BuyerOrderTab.entries.filter { BuyerOrderDisplay.matchesTab(r.o, it) }.joinToString(" ")
            /**
             * The row's toString is the failure message, so a failing case names its own order.
             */
            assertEquals(r.toString(), listOf(r.bucket, r.text, r.tabs), listOf(BuyerOrderDisplay.bucket(r.o), BuyerOrderDisplay.statusText(r.o), tabs))
        }
    }

    @Test
    fun payCountdownRoundsUpMinutesForPlainPendingOnly() {
        // The window is 30 minutes from createdAt, with the remaining time rounded up to whole
        // minutes. At 10 minutes in, 20 remain; at 30 minutes less 60,001 ms, 1 min 1 ms remain,
        // which rounds up to 2. At 1 ms short, 1 remains; at exactly 30 minutes the order is about
        // to cancel.
        val created = Instant.parse("2026-01-01T00:00:00Z").toEpochMilli()
        val pending = order("pending").copy(createdAt = "2026-01-01T00:00:00Z")
        val text = { afterMs: Long -> BuyerOrderDisplay.payCountdownText(pending, created + afterMs) }
        assertEquals("請在 20 分鐘內付款", text(600_000))
        assertEquals("請在 2 分鐘內付款", text(1_800_000 - 60_001))
        assertEquals("請在 1 分鐘內付款", text(1_799_999))
        assertEquals("訂單即將自動取消", text(1_800_000))
        // An unparsable createdAt falls back to the full 30 minutes.
        assertEquals("請在 30 分鐘內付款", BuyerOrderDisplay.payCountdownText(order("pending").copy(createdAt = "soon"), created))
        // Only a plain pending order gets a countdown: a pending proof or any other status gives
        // null.
        assertNull(BuyerOrderDisplay.payCountdownText(pending.copy(hasPendingProof = 1), created))
        assertNull(BuyerOrderDisplay.payCountdownText(pending.copy(status = "paid"), created))
    }

    @Test
    fun searchAndPickupRules() {
        val shipped = order("shipped").copy(orderNo = "SO1", shipment = BuyerOrderShipmentDto(trackingNumber = "SF77", expressCompany = "順豐"))
        // Search ignores case, looks at tracking number and courier, and matches everything on
        // blank input.
        assertEquals(listOf(true, true, true, false), listOf("sf77", "順豐", "  ", "SF78").map { BuyerOrderDisplay.matchesSearch(shipped, it) })
        // Pickup can be confirmed when shipped, or when paid and either electronic or handed over
        // in person; a plain paid order and a completed one cannot.
        val canConfirm = listOf(shipped, order("paid", type = "電子票"), order("paid", delivery = "活動當日面交"), order("paid"), order("completed"))
            .map { BuyerOrderDisplay.canConfirmPickup(it) }
        assertEquals(listOf(true, true, true, false, false), canConfirm)
        // Electronic orders get the voucher wording on the button, and others get the ticket
        // wording.
        assertEquals("確認收憑證" to "確認收票", BuyerOrderDisplay.confirmButtonLabel(order("paid", "電子票")) to BuyerOrderDisplay.confirmButtonLabel(shipped))
    }

    @Test
    fun listNeedsLoginAndARefusedTokenAsksAgain() {
        // Built directly from the app's repository and session store, without the screen.
        val vm = OrdersViewModel(app.ordersRepository, app.sessionStore)
        vm.load()
        assertTrue(vm.uiState.value.needLogin)
        // The saved token counts as a local login, so the forced reload runs; StandIn refuses it,
        // and the view model returns to needLogin with an error.
        app.sessionStore.saveLogin("forged", AuthUser(id = 1001, email = StandInRule.EMAIL))
        vm.load(force = true)
        assertFalse(vm.uiState.value.needLogin)
        // The reload completes asynchronously, so until polls until loading ends.
        until { !vm.uiState.value.isLoading }
        assertTrue(vm.uiState.value.needLogin && vm.uiState.value.errorMessage != null)
    }

    @Test
    fun resalePriceInputDefaultsValidationAndMessages() {
        // A real paid order on the account, so the later submits have something to list.
        val orderId = loginAndOrder()
        StandIn.markPaid(orderId)
        val vm = OrdersViewModel(app.ordersRepository, app.sessionStore)
        val s = { vm.uiState.value }
        vm.load()
        until { s().orders.isNotEmpty() }
        // A price with a thousands separator is parsed and written with two decimals.
        vm.openResale(order("paid").copy(seatPrice = "1,250"))
        assertEquals("1250.00", s().resalePrice)
        // A zero seat price gives a default of 1.00.
        vm.openResale(order("paid").copy(seatPrice = 0))
        assertEquals("1.00", s().resalePrice)
        // Typed text keeps only digits, the first point and two decimals: 12a.3.45 loses the a,
        // then the second point, then the third decimal, giving 12.34.
        listOf("12a.3.45" to "12.34", "abc" to "", "0.5" to "0.5").forEach { (typed, kept) ->
            vm.updateResalePrice(typed)
            assertEquals(kept, s().resalePrice)
        }
        vm.openResale(s().orders.single())
        vm.updateResalePrice(".")
        // A lone point is no positive price, so submit refuses with a toast.
        vm.submitResale()
        assertEquals("請輸入大於 0 的每張售價", s().toastMessage)
        // Marks the account a registered seller, which makes the submit list directly instead of
        // waiting for review.
        StandIn.withStore { it.account(StandInRule.EMAIL)!!.sellerRegistered = true }
        vm.updateResalePrice("900")
        vm.submitResale()
        until { s().resaleOrder == null }
        assertEquals("已上架轉售。平台不保證一定能賣出。", s().toastMessage)
        // A second listing is refused as already on resale, which counts as listed.
        vm.consumeToast()
        vm.openResale(s().orders.single())
        vm.submitResale()
        until { s().resaleOrder == null }
        assertEquals("已上架轉售。平台不保證一定能賣出。", s().toastMessage)
        // The submitting flag must be cleared after the refused second listing, too.
        assertFalse(s().resaleSubmitting)
    }
}
