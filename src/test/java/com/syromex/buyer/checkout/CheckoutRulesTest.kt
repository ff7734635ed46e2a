/*
 * Checks the checkout rules end to end under Robolectric: how CheckoutPayLauncher parses return
 * URLs and routes each pay method, how PayReturnStore times its re-emit on resume, how
 * CheckoutUiState decides delivery and address needs, and how the checkout, pay-result and address
 * ViewModels report outcomes. Most tests go through the application's repositories, whose backend
 * state StandInRule prepares. The timed tests move the paused main looper forward instead of
 * sleeping. The result-page test wires proxy APIs into its own repository so it can count every
 * pay check.
 */
package com.syromex.buyer.checkout

import android.content.pm.PackageInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.data.remote.*
import com.syromex.buyer.data.repository.CheckoutRepository
import com.syromex.buyer.data.repository.PayLaunchPayload
import com.syromex.buyer.data.session.*
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.testing.payAttempts
import com.syromex.buyer.ui.checkout.*
import com.syromex.stubs.StandIn
import java.lang.reflect.Proxy
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules checkout, pay launch, pay return and pay result rest on. */
@RunWith(AndroidJUnit4::class)
class CheckoutRulesTest {
    /**
     * Order 0 makes StandInRule the outer rule, so its setup finishes before the compose rule
     * launches the activity and its teardown runs after the activity closes.
     */
    @get:Rule(order = 0) val stubs = StandInRule()

    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * This is a getter, so each use fetches the current main-looper shadow; idleFor moves
     * Robolectric's clock forward and runs tasks posted for that span, which is how the resume
     * grace time is crossed.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun returnUrlsAreRecognisedWithTheirOrderTokenAndTarget() {
        // Two return forms are accepted: the app's own scheme, and an https page on the merchant
        // domain with the order-pay-return path.
        val l = CheckoutPayLauncher
        assertTrue(l.isMerchantReturnUrl("syromex://pay/return?orderId=7"))
        // A subdomain of the merchant host still counts when the path is the pay-return one.
        assertTrue(l.isMerchantReturnUrl("https://m.shop.merchant.example/buyer/order-pay-return?orderId=7"))
        assertFalse(l.isMerchantReturnUrl("https://shop.merchant.example/buyer/orders"))
        // The same path on another host is refused, so the host is checked as well as the path.
        assertFalse(l.isMerchantReturnUrl("https://buy.shop.example/buyer/order-pay-return?orderId=7"))
        // The order id is decoded and trimmed, so "%207%20" becomes " 7 " and then "7"; a value
        // that trims to nothing gives null rather than a blank id.
        assertEquals("7", l.orderIdFromReturnUrl("syromex://pay/return?orderId=%207%20"))
        assertNull(l.orderIdFromReturnUrl("syromex://pay/return?orderId=%20"))
        assertEquals("EC-1", l.paypalTokenFromReturnUrl("syromex://pay/return?token=EC-1"))
        // Targets match regardless of case and surrounding spaces; an unknown value "x" and a
        // missing target parameter both fall back to RESULT.
        assertEquals(
            listOf(PayReturnTarget.ORDERS, PayReturnTarget.WALLET, PayReturnTarget.HOME, PayReturnTarget.RESULT, PayReturnTarget.RESULT),
            listOf("Orders", "wallet", " home ", "x", null).map { l.targetFromReturnUrl("syromex://pay/return?orderId=1" + (it?.let { t -> "&target=$t" } ?: "")) },
        )
        // The return URLs the repository hands to the pay services are the recognised ones, per method.
        val orderId = loginAndOrder()
        // Paying the same order again by PayPal adds a second pay attempt, and the destructuring
        // on the next line expects exactly two.
        runBlocking { app.checkoutRepository.startExistingOrderPay(orderId, "PAYPAL", "wallet") }
        val (alipay, paypal) = StandIn.payAttempts(orderId).map { it.returnUrl.orEmpty() }
        assertTrue(alipay, alipay.startsWith("syromex://pay/return?") && l.isMerchantReturnUrl(alipay))
        // The PayPal return uses an https page rather than the app scheme, yet both URLs carry the
        // same order id, and the wallet target asked for survives in the PayPal one.
        assertTrue(paypal, paypal.startsWith("https://") && l.isMerchantReturnUrl(paypal))
        assertEquals(listOf(orderId, orderId), listOf(alipay, paypal).map { l.orderIdFromReturnUrl(it) })
        assertEquals(PayReturnTarget.WALLET, l.targetFromReturnUrl(paypal))
    }

    @Test
    fun resumeReEmitsOnlyAfterTheGraceTimeAndNotAfterARealReturn() {
        val store = PayReturnStore()
        store.markAwaitingResume("7", "ALIPAY_HK", PayReturnTarget.ORDERS)
        // 500 ms after marking, the resume is still inside the grace time, so no event appears.
        looper.idleFor(Duration.ofMillis(500))
        store.handleAppResume()
        assertNull(store.event.value)
        // At 800 ms in total the grace time has passed, so the resume re-emits the remembered
        // order, method and target with no PayPal token.
        looper.idleFor(Duration.ofMillis(300))
        store.handleAppResume()
        assertEquals(PayReturnEvent("7", null, "ALIPAY_HK", PayReturnTarget.ORDERS), store.event.value)
        store.consume()
        // A resume after consume emits nothing, so the pending mark does not outlive its re-emit.
        store.handleAppResume()
        assertNull(store.event.value)
        // A real return cancels the re-emit; a blank pay method falls back to the remembered one.
        store.markAwaitingResume("8", "PAYPAL")
        // The token is trimmed to "T" and the empty method is replaced by the remembered PAYPAL;
        // with no target marked, RESULT is used.
        store.emit("8", paypalToken = " T ", payMethod = "")
        assertEquals(PayReturnEvent("8", "T", "PAYPAL", PayReturnTarget.RESULT), store.event.value)
        store.consume()
        // Even two seconds on, order 8 is not re-emitted, because the real return already
        // cancelled the pending one.
        looper.idleFor(Duration.ofSeconds(2))
        store.handleAppResume()
        assertNull(store.event.value)
        // A later payment with no order id or pay method re-emits neither of the earlier ones.
        store.markAwaitingResume(null, " ")
        // The new mark replaces the old state, so after a second the re-emit carries nulls (the
        // blank method becomes null) instead of order 7 or 8.
        looper.idleFor(Duration.ofSeconds(1))
        store.handleAppResume()
        assertEquals(PayReturnEvent(null, null, null, PayReturnTarget.RESULT), store.event.value)
    }

    @Test
    fun deliveryMethodAndAddressNeedFollowTicketTypeVipAndEventDate() {
        // Builds a Hong Kong local "yyyy-MM-dd HH:mm" time the given number of days from now, so
        // the delivery rules see a known distance to the event.
        val hk = { days: Long -> LocalDateTime.now(ZoneId.of("Asia/Hong_Kong")).plusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) }
        fun state(method: String?, type: String, days: Long = 20, ticket: String = "101") = CheckoutUiState(
            ticket = PopupTicketDto(id = ticket),
            inventory = TicketInventoryDto(deliveryMethod = method, ticketType = type),
            eventTime = hk(days),
        )
        // A paper ticket 20 days out through the TBN box is shown as mail delivery and needs both
        // the shipping section and a physical address.
        with(state("TBN收票盒", "紙質票")) {
            assertEquals(listOf("郵寄", "true", "true"), listOf(effectiveDeliveryMethodDisplay, "$needsShippingSection", "$needsPhysicalAddress"))
        }
        // A platform-delivery paper ticket two days away has its method trimmed and switched to
        // event-day face-to-face handover, which needs no address.
        with(state(" 平台寄送 ", "紙質票", days = 2)) {
            assertEquals("活動當日面交", effectiveDeliveryMethod)
            assertFalse(needsPhysicalAddress)
        }
        // An electronic ticket never needs a physical address, even with a box delivery method.
        assertFalse(state("TBN", "電子票").needsPhysicalAddress)
        // Ticket 99, the VIP card in this data, has no shipping section even for a paper ticket.
        assertFalse(state("TBN", "紙質票", ticket = "99").needsShippingSection)
        assertEquals("電子票轉贈", state("電子票轉贈", "電子票").effectiveDeliveryMethodDisplay)
    }

    @Test
    fun submitChecksInventoryThenAddressAndPromoCodesReportErrors() {
        loginAndOrder(null)
        // Inventory 9999 does not exist, so loading ends with no inventory and an error; submitPay
        // then stops at its first check with the missing-inventory toast.
        val missing = CheckoutViewModel(app.checkoutRepository, CheckoutArgs("101", "9999", "", 1))
        until { !missing.uiState.value.isLoading }
        assertTrue(missing.uiState.value.inventory == null && missing.uiState.value.errorMessage != null)
        missing.submitPay()
        assertEquals("庫存資訊缺失", missing.uiState.value.toastMessage)

        // Inventory 5002 with quantity 2 has pricing, but with no saved address submitPay stops at
        // the address check.
        val vm = CheckoutViewModel(app.checkoutRepository, CheckoutArgs("101", "5002", "", 2))
        val s = { vm.uiState.value }
        until { s().pricing != null }
        vm.submitPay()
        assertEquals("請先新增收件資料", s().toastMessage)
        // With an empty promo input, applyPromo toasts a request for a code without calling the
        // server.
        vm.applyPromo()
        assertEquals("請輸入優惠碼", s().toastMessage)
        // " NOPE " is rejected by the server, and the applied code stays empty.
        vm.updatePromoInput(" NOPE ")
        vm.applyPromo()
        until { !s().applyingPromo }
        assertEquals("優惠碼無效或已過期" to "", s().toastMessage to s().appliedPromo)
        vm.updatePromoInput("HK50")
        vm.applyPromo()
        until { !s().applyingPromo }
        // 2 x 1450 - 50 + 2 x 20 service + 30 shipping.
        assertEquals(listOf("Promotion code 已套用", "HK50", "2920.0"), listOf(s().toastMessage, s().appliedPromo, "${s().pricing?.total}"))
        vm.removePromo()
        // Removing the promo reprices back to 2970 (2 x 1450 + 40 service + 30 shipping) and
        // clears both the applied code and the input.
        until { s().pricing?.total == 2970.0 }
        assertEquals("" to "", s().appliedPromo to s().promoInput)
    }

    @Test
    fun payLaunchRoutesEachMethodToAppBrowserOrWebPay() {
        val pay = { method: String, url: String, scheme: String -> CheckoutPayLauncher.launch(app, PayLaunchPayload("1", method, url, scheme)) }
        // nextStartedActivity removes the intent it returns, so each call sees only starts made
        // since the previous call.
        val started = { shadowOf(app).nextStartedActivity }
        // PayPal and cards skip app schemes and open the pay page in any handler.
        assertEquals(PayLaunchResult.OpenBrowser("https://p.example/pp"), pay("PAYPAL", "https://p.example/pp", "alipays://x"))
        assertEquals("https://p.example/pp", started().dataString)
        // A card method with no scheme also opens the browser; calling started() here drains that
        // intent before the next check.
        assertEquals(PayLaunchResult.OpenBrowser("https://p.example/c"), pay("CARD_VISA", "https://p.example/c", "").also { started() })
        // Once Robolectric's package manager knows the Alipay HK package, ALIPAY_HK launches its
        // scheme aimed at that package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "hk.alipay.wallet" })
        assertEquals(PayLaunchResult.OpenedApp, pay("ALIPAY_HK", "https://p.example/a", "alipays://hk"))
        with(started()) { assertEquals("alipays://hk" to "hk.alipay.wallet", dataString to `package`) }
        assertEquals(PayLaunchResult.OpenedApp, pay("WECHAT_SUNRATE", "weixin://wap/pay?x", ""))
        assertEquals("weixin://wap/pay?x", started().dataString)
        // An https WeChat pay URL starts no activity; the caller is asked to show it itself
        // through OpenPayWeb, with the flag false.
        assertEquals(PayLaunchResult.OpenPayWeb("https://p.example/w", false), pay("WECHAT_SUNRATE", "https://p.example/w", ""))
        assertNull(started())
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // same PayPal launch now reports Failed.
        shadowOf(app).checkActivities(true)
        assertEquals(PayLaunchResult.Failed, pay("PAYPAL", "https://p.example/pp", ""))
    }

    @Test
    fun resultPageRetriesFiveTimesAndTitlesTheCheckMessage() {
        // Counts pay checks per order id, to show how many times the result page retries.
        val calls = mutableMapOf<String, Int>()
        val messages = mapOf("a" to "訂單已取消", "b" to "付款失敗", "c" to "支付失败", "d" to "", "e" to "OK")
        // Every CheckoutApi call reads its first argument as a CheckOrderPayRequest; only order
        // "e" settles, and the others return the message mapped to their id.
        val api = Proxy.newProxyInstance(CheckoutApi::class.java.classLoader, arrayOf(CheckoutApi::class.java)) { _, _, args ->
            val id = (args[0] as CheckOrderPayRequest).orderId
            calls[id] = (calls[id] ?: 0) + 1
            ApiEnvelope(200, null, PayCheckDto(settled = id == "e", message = messages[id]))
        } as CheckoutApi
        // Every TicketApi call returns null, so the result page must get by on the checkout API
        // alone.
        val repo = CheckoutRepository(Proxy.newProxyInstance(TicketApi::class.java.classLoader, arrayOf(TicketApi::class.java)) { _, _, _ -> null } as TicketApi, api)
        // Each ViewModel is registered in the activity's store under
        // "pay-result-<order>-ALIPAY_CN" with the proxy repository, so the screen can use these
        // instances; the call counts at the end depend on this.
        messages.keys.forEach { id ->
            ViewModelProvider(rule.activity, PayResultViewModelFactory(repo, id, "ALIPAY_CN"))["pay-result-$id-ALIPAY_CN", PayResultViewModel::class.java]
        }
        // Changing this state shows another order without calling setContent again.
        val order = mutableStateOf("a")
        rule.setContent { PayResultScreen(order.value, "ALIPAY_CN", onHome = {}, onOrders = {}) }
        // The cancelled message gives the cancelled title, both the traditional and simplified
        // failure messages give the failed title, a blank message gives not-yet-confirmed, and a
        // settled check gives completed.
        val titles = mapOf("a" to "支付已取消", "b" to "支付失敗", "c" to "支付失敗", "d" to "支付尚未確認", "e" to "支付完成")
        titles.forEach { (id, title) ->
            order.value = id
            rule.waitText(title, stepMs = 300)
            // A blank message shows the generic hint under the title.
            if (id == "d") rule.onNodeWithText("若您已完成付款，請稍候再確認，或前往訂單查看。").assertExists()
        }
        // An unsettled order is checked five times before the page gives up; a settled one is
        // checked only once.
        assertEquals(mapOf("a" to 5, "b" to 5, "c" to 5, "d" to 5, "e" to 1), calls)
    }

    @Test
    fun addressesSetDefaultEditAndDeleteAfterConfirmation() {
        loginAndOrder(null)
        runBlocking {
            app.checkoutRepository.createAddress(CreateAddressRequest("甲", "1", "一號"))
            app.checkoutRepository.createAddress(CreateAddressRequest("乙", "2", "二號"))
        }
        // With an empty preselection, the first listed address becomes the selected one.
        val vm = AddressesViewModel(app.checkoutRepository, "")
        val s = { vm.uiState.value }
        until { !s().isLoading }
        val (first, second) = s().addresses
        assertEquals(first.idText, s().selectedId)
        // Making the second address the default also moves the selection to it.
        vm.setDefault(second.idText)
        until { s().addresses.getOrNull(1)?.isDefaultAddress == true }
        assertEquals("已設為默認" to second.idText, s().toastMessage to s().selectedId)
        // openEdit fills the form from the second address; updateForm changes only the name before
        // saving.
        vm.openEdit(second)
        vm.updateForm { it.copy(receiverName = "丙") }
        vm.save()
        until { !s().showForm && s().addresses.any { it.receiverName == "丙" } }
        assertEquals("保存成功", s().toastMessage)
        vm.askDelete(first.idText)
        // cancelDelete drops the pending request, so the delete has to be asked again before
        // confirmDelete acts.
        vm.cancelDelete()
        vm.askDelete(first.idText)
        vm.confirmDelete()
        until { s().addresses.size == 1 }
        // With the first address gone, the selection stays on the remaining second address.
        assertEquals("已刪除" to second.idText, s().toastMessage to s().selectedId)
    }
}
