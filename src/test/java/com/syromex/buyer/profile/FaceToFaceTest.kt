/*
 * Checks FaceToFaceScreen against orders that the test creates through the app's checkout
 * repository and then moves in the StandIn store, one paid order per wanted status. The first test
 * walks the tabs, copying the pickup code and confirming receipt. The second shows the error and
 * then the empty list once logged in. The third replaces ProfileApi with a proxy that holds each
 * call open, so the test can release the answers out of order and see directly how the view model
 * treats an answer for a stale filter.
 */
package com.syromex.buyer.profile

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.checkout.app
import com.syromex.buyer.checkout.loginAndOrder
import com.syromex.buyer.checkout.until
import com.syromex.buyer.checkout.waitText
import com.syromex.buyer.data.remote.ApiClient
import com.syromex.buyer.data.remote.ApiEnvelope
import com.syromex.buyer.data.remote.AuthApi
import com.syromex.buyer.data.remote.CheckoutApi
import com.syromex.buyer.data.remote.FaceToFaceOrderDto
import com.syromex.buyer.data.remote.FaceToFaceOrdersData
import com.syromex.buyer.data.remote.ProfileApi
import com.syromex.buyer.data.repository.ProfileRepository
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.testing.markPaid
import com.syromex.buyer.testing.setOrderStatus
import com.syromex.buyer.ui.profile.FaceToFaceScreen
import com.syromex.buyer.ui.profile.FaceToFaceViewModel
import com.syromex.stubs.StandIn
import java.lang.reflect.Proxy
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Face-to-face orders against the stand-in (inventory 5010: show 103, 活動當日面交). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class FaceToFaceTest {
    @get:Rule(order = 0) val stubs = StandInRule()

    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * This is the full text of the confirm button; exact matching keeps it apart from the shorter
     * tab label 已確認收票.
     */
    private val confirm = "✅ 已確認收票（釋放撥款進賣家待提領）"

    /**
     * When sub is set, any node whose text contains [text] is counted.
     */
    private fun count(text: String, sub: Boolean = false) = rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().size

    /** One paid face-to-face order per status, oldest first. */
    private fun ordersIn(vararg statuses: String): List<String> = runBlocking {
        loginAndOrder(null)
        statuses.map { status ->
            val page = app.checkoutRepository.loadPage("103", "5010", "", 1)
            val id = app.checkoutRepository.createOrderAndPay("103", page.inventory, "", 1, null, null, "ALIPAY_CN").orderId
            // Each order is created and paid through the repository, then marked paid and moved to
            // [status] in the store, and the ids come back in creation order.
            StandIn.markPaid(id)
            StandIn.setOrderStatus(id, status)
            id
        }
    }

    @Test
    fun listsOrdersByTabCopiesThePickupCodeAndConfirmsReceipt() {
        // The first id is the shipped order and the fourth is the buyer_received order.
        val (shipped, _, _, received) = ordersIn("shipped", "ticket_issued", "paid", "buyer_received")
        rule.setContent { FaceToFaceScreen(onBack = {}) }
        rule.waitText("北風弦樂團", substring = true)
        // Only shipped and ticket_issued can be confirmed.
        assertEquals(2, count(confirm))
        // All four orders show one ticket and a place, whatever their status.
        assertEquals(4, count("數量：1 張　金額：HK$", sub = true))
        assertEquals(4, count("面交地點：", sub = true))

        // Exact matching finds the 已確認收票 tab and not the longer confirm buttons.
        rule.onAllNodesWithText("已確認收票")[0].performClick()
        // That tab holds only the buyer_received order, so it shows no confirm button and one copy
        // button.
        rule.waitUntil(10_000) { count(confirm) == 0 && count("複製") == 1 }
        val code = StandIn.withStore { s -> s.order(received)!!.pickupCode!! }
        rule.onNodeWithText(code).assertExists()
        rule.onNodeWithText("複製").performClick()
        // Robolectric's clipboard keeps what the copy button set, so the primary clip can be read
        // back.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(code, clip.getItemAt(0).text.toString())
        assertEquals("取票碼已複製", ShadowToast.getTextOfLatestToast())

        rule.onAllNodesWithText("待交票")[0].performClick()
        // The 待交票 tab lists the other three orders, each with its own copy button.
        rule.waitUntil(10_000) { count("複製") == 3 }
        val shippedNo = StandIn.withStore { s -> s.order(shipped)!!.orderNo }
        rule.onNodeWithText("訂單號：$shippedNo").assertExists()
        rule.onAllNodesWithText(confirm)[1].performClick() // newest first: ticket_issued, then shipped
        runCatching { until { ShadowToast.getTextOfLatestToast() == "已確認收貨" } }
        assertEquals("已確認收貨", ShadowToast.getTextOfLatestToast())
        // The confirmed shipped order leaves the tab and takes one confirm button and one copy
        // button with it.
        rule.waitUntil(10_000) { count(confirm) == 1 && count("複製") == 2 }
        assertEquals("buyer_received", StandIn.withStore { s -> s.order(shipped)!!.status })
    }

    @Test
    fun showsTheErrorThenTheEmptyListAfterRetry() {
        rule.setContent { FaceToFaceScreen(onBack = {}) }
        // There is no session yet, so the first load fails and offers 重試.
        rule.waitText("重試")
        loginAndOrder(null)
        rule.onNodeWithText("重試").performClick()
        rule.waitText("暫無面交訂單")
    }

    @Test
    fun anAnswerForAFilterNoLongerSelectedIsDropped() {
        val held = mutableMapOf<String, Continuation<Any?>>()
        // Every ProfileApi call goes to this handler. It stores the call's continuation, which is
        // the last argument of a suspend method, under the call's first argument and returns
        // COROUTINE_SUSPENDED, so the call stays suspended until the test resumes it.
        val api = Proxy.newProxyInstance(ProfileApi::class.java.classLoader, arrayOf(ProfileApi::class.java)) { _, _, a ->
            @Suppress("UNCHECKED_CAST")
            held[a[0] as String] = a.last() as Continuation<Any?>
            COROUTINE_SUSPENDED
        } as ProfileApi
        val retrofit = ApiClient.create(app.sessionStore)
        // Only ProfileApi is the proxy; the other two APIs come from the real Retrofit client.
        val vm = FaceToFaceViewModel(ProfileRepository(api, retrofit.create(AuthApi::class.java), retrofit.create(CheckoutApi::class.java), app.sessionStore))
        // Creating the view model already started the load for all, since held must hold that key
        // below; this call starts a second load for shipped.
        vm.selectStatus("shipped")
        // The newer filter's answer comes first; the first load's answer for "all" comes last.
        for (status in listOf("shipped", "all")) {
            held.getValue(status).resume(ApiEnvelope(200, data = FaceToFaceOrdersData(listOf(FaceToFaceOrderDto(id = status)))))
        }
        // The all answer arrived last but was dropped, so the list holds only the shipped answer.
        assertEquals(listOf("shipped"), vm.uiState.value.orders.map { it.id })
    }
}
