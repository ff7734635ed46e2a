package com.syromex.buyer.checkout

import android.content.Intent
import androidx.activity.ComponentActivity
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.MainActivity
import com.syromex.buyer.data.session.PayReturnEvent
import com.syromex.buyer.data.session.PayReturnTarget
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.testing.markPaid
import com.syromex.buyer.testing.payAttempts
import com.syromex.buyer.ui.checkout.CheckoutArgs
import com.syromex.buyer.ui.checkout.CheckoutScreen
import com.syromex.stubs.StandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

internal val app get() = ApplicationProvider.getApplicationContext<BuyerApplication>()

/** Signs the seed buyer in and, if [inventory] is given, creates a pending order of one ticket of show 101. */
internal fun loginAndOrder(inventory: String? = "5001"): String = runBlocking {
    app.authRepository.login(StandInRule.EMAIL, StandInRule.PASSWORD)
    if (inventory == null) return@runBlocking ""
    val page = app.checkoutRepository.loadPage("101", inventory, "", 1)
    app.checkoutRepository.createOrderAndPay("101", page.inventory, "", 1, null, null, "ALIPAY_CN").orderId
}

/** Waits for [text], letting the main looper's clock run (view-model delays). */
internal fun ComposeTestRule.waitText(text: String, substring: Boolean = false, stepMs: Long = 50) {
    repeat(600) {
        if (onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(10)
    }
    throw AssertionError("no text $text")
}

/** The latest toast, once the screen has caught up. */
internal fun ComposeTestRule.toast(): String? = waitForIdle().let { ShadowToast.getTextOfLatestToast() }

internal fun until(cond: () -> Boolean) {
    repeat(1000) { if (cond()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10) }
    throw AssertionError("condition not met")
}

/** Checkout, addresses and the pay return, against the stand-in. */
@RunWith(AndroidJUnit4::class)
class CheckoutJobsTest {
    @get:Rule(order = 0) val stubs = StandInRule()

    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun checkoutShowsPricingAndSubmitCreatesTheOrderAndLaunchesAlipay() {
        loginAndOrder(null)
        rule.setContent { CheckoutScreen(CheckoutArgs("101", "5001", "", 2), onBack = {}) }
        // 2 x HK$2380 + HK$20 service fee each; an electronic ticket needs no address.
        rule.waitText("HK$4800.00")
        assertTrue(rule.onAllNodesWithText("收件資料").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("立即支付").performClick()
        var started: Intent? = null
        rule.waitUntil(10_000) { shadowOf(rule.activity).nextStartedActivity?.also { started = it } != null }
        val orderId = StandIn.withStore { s -> s.orders.single().id.toString() }
        assertTrue(started!!.dataString!!.startsWith("alipays://platformapi/startapp?saId=10000007&qrcode=https"))
        assertEquals("ALIPAY_CN", StandIn.payAttempts(orderId).single().method)
        // The launch marked the order as awaiting its return: a later resume re-emits it for the result page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.payReturnStore.handleAppResume()
        assertEquals(PayReturnEvent(orderId, null, "ALIPAY_CN", PayReturnTarget.RESULT), app.payReturnStore.event.value)
    }

    @Test
    fun platformPaperTicketNeedsAnAddressAddedFromTheAddressesPage() {
        loginAndOrder(null)
        rule.setContent { CheckoutScreen(CheckoutArgs("101", "5002", "", 1), onBack = {}) }
        rule.waitText("郵寄")
        rule.onNodeWithText("立即支付").performClick()
        assertEquals("請先新增收件資料", rule.toast())

        rule.onNodeWithText("新增收件資料").performScrollTo().performClick()
        rule.waitText("暫無地址")
        rule.onNodeWithText("新增地址").performClick()
        rule.onNodeWithText("保存").performScrollTo().performClick()
        assertEquals("請填寫收貨人、電話與詳細地址", rule.toast())
        rule.onNodeWithText("收貨人").performTextInput("陳大文")
        rule.onNodeWithText("電話").performTextInput("91234567")
        rule.onNodeWithText("詳細地址").performScrollTo().performTextInput("彌敦道 1 號")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.waitText("默認")
        assertEquals("保存成功", rule.toast())
        rule.onNodeWithContentDescription("返回").performClick()

        // Back on the cashier: the new address is selected and the HK$30 shipping is priced in.
        rule.waitText("陳大文")
        rule.waitText("HK$1500.00")
        // WeChat's web pay opens over the cashier, and its close button closes it.
        rule.onNodeWithText("WeChat Pay").performScrollTo().performClick()
        rule.onNodeWithText("立即支付").performClick()
        rule.waitText("正在打開微信支付…")
        rule.onNodeWithContentDescription("Close").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("正在打開微信支付…").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("立即支付").assertExists()
    }
}

/** A pay-return link opened in MainActivity lands on the result page. */
@RunWith(AndroidJUnit4::class)
class PayReturnJobTest {
    @get:Rule(order = 0) val stubs = StandInRule()

    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test
    fun returnLinkOpensTheResultPageWhichRechecksUntilPaidThenOpensOrders() {
        val orderId = loginAndOrder()
        val link = Uri.parse("syromex://pay/return?orderId=$orderId&target=result")
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).setData(link)).use {
            // Five unsettled checks 1.5 s apart, then the stand-in's message.
            rule.waitText("支付尚未確認", stepMs = 300)
            rule.onNodeWithText("尚未收到付款，請稍後再確認").assertExists()
            StandIn.markPaid(orderId)
            rule.onNodeWithText("重新確認").performClick()
            rule.waitText("支付完成")
            rule.onNodeWithText("查看訂單").performClick()
            rule.waitText("待收電子憑證")
        }
    }
}
