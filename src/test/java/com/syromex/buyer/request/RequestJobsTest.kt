/*
 * Tests the ticket-request flow opened from home's 立即求票 in a full MainActivity, along with
 * top-level helpers shared by this package's tests: a login through the auth repository, and
 * createDemand, which credits the wallet 300 per ticket and creates a demand for show 101's first
 * session. The tests walk the form through login and the wallet check at confirmation, then the
 * waiting page's poll and the balance payment, then the my-requests list with its status filters
 * and cancellation. All waiting goes through until, which moves the main looper's clock along with
 * real time. Outcomes are checked on screen and in the StandIn store's demands and account.
 */
package com.syromex.buyer.request

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.MainActivity
import com.syromex.buyer.data.remote.CreateSmDemandRequest
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.testing.creditWallet
import com.syromex.buyer.testing.matchDemand
import com.syromex.stubs.StandIn
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * This is a getter, so each read fetches the current test's application.
 */
internal val app get() = ApplicationProvider.getApplicationContext<BuyerApplication>()
internal const val STELLAR = "星河樂團 2026 巡迴演唱會"

internal fun login() = runBlocking { app.authRepository.login(StandInRule.EMAIL, StandInRule.PASSWORD) }

/** A demand of [quantity] tickets of show 101's first session in zone $880, paid for from a credited wallet. */
internal fun createDemand(quantity: Int = 1): String = runBlocking {
    // The 300 per ticket matches the deposit seen in this file, for example 600 for two tickets.
    StandIn.creditWallet(StandInRule.EMAIL, 300.0 * quantity)
    val time = app.smartMatchingRepository.loadOptions("101").eventTimes!!.first()
    // Creates a demand in zone $880 with a budget of 900 and no extra preferences, and returns the
    // demand's id.
    app.smartMatchingRepository.createDemand(CreateSmDemandRequest("101", time, "$880", 900.0, quantity, null, emptyMap()))
}

/** The request-ticket jobs from home's 立即求票, against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h3200dp")
class RequestJobsTest {
    @get:Rule(order = 0) val stubs = StandInRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** Waits with the main looper's clock moving on (the splash and the poll run on delays). */
    private fun until(cond: () -> Boolean) {
        // Makes up to 1500 tries, each advancing the main looper by 50 ms and sleeping 10 ms,
        // which gives up to 75 s of looper time; the error is thrown only after the last check
        // fails.
        repeat(1500) { if (cond()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
        throw AssertionError("condition not met")
    }

    private fun waitText(text: String, substring: Boolean = false) = until { has(text, substring) }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Clicks the last node showing [text], scrolled into view unless it sits in a dialog. */
    private fun click(text: String) = rule.onAllNodesWithText(text).onLast().also { runCatching { it.performScrollTo() } }.performClick()

    /**
     * Matches an editable node showing [label] and scrolls it into view before returning it.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    private fun openRequest() {
        waitText("首頁")
        rule.onNodeWithText("立即求票").performClick()
        waitText("選擇演出")
    }

    /**
     * single fails unless the store holds exactly one demand.
     */
    private fun demand() = StandIn.withStore { it.demands.single() }

    @Test
    fun formAsksForLoginChecksTheWalletAtConfirmThenCreatesTheDemandAndWaits() {
        openRequest()
        click("下一步")
        // Pressing next with no show chosen is refused.
        waitText("請先選擇演出")
        field("搜尋演出").performTextReplacement("星河")
        waitText(STELLAR)
        click(STELLAR)
        waitText("已選：$STELLAR")
        waitText("參考區間 HKD 1200 - 2600")
        // Session +21, zones $1280 and $880 (chips above the tiers), tier $880, four in a row, single accepted.
        click(app.smartMatchingRepository.formatEventLabel("${LocalDate.now().plusDays(21)} 20:00"))
        // Index 0 takes the zone chips, which sit above the tiers with the same labels;
        // click("$880") below then takes the last match, which is the tier.
        rule.onAllNodesWithText("$1280")[0].performClick()
        rule.onAllNodesWithText("$880")[0].performClick()
        click("$880")
        click("四連")
        click("接受單丁")
        waitText("參考區間 HKD 800 - 1800")
        // The budget field is found by the 1030 it holds.
        field("1030").performTextReplacement("900")
        // 900 is below the listed average of 1030, so the form warns.
        waitText("預算低於當前上架庫存均價約 HKD 1030，可能導致匹配不上賣家，建議提高預算")
        field("聯絡人姓名").performTextReplacement("陳大文")
        field("手機號碼").performTextReplacement("6123-4567")
        field("地址").performTextReplacement("九龍彌敦道 1 號")
        field("備註（選填）").performTextReplacement("靠走道")
        click("下一步")
        // Logged out: the prompt, then BuyerApp's login page.
        waitText("提交求票前須登入買家賬號")
        field("電郵").performTextReplacement(StandInRule.EMAIL)
        field("密碼").performTextReplacement(StandInRule.PASSWORD)
        click("登入")
        // The login page is gone once its 電郵 field is gone.
        until { !has("電郵") }
        click("下一步")
        waitText("確認求票資料")
        // The confirm page shows both zones, the seat grouping, the phone number with +852 and a
        // deposit of 600.
        assertTrue(has("$1280、$880") && has("四連") && has("+852 61234567") && has("HKD 600.00"))
        click("確認提交求票")
        waitText("需要保證金 HKD 600.00，可用餘額 HKD 0.00。請先到錢包充值。")
        // The failed wallet check created no demand.
        assertTrue(StandIn.withStore { it.demands.isEmpty() })
        click("知道了")
        StandIn.creditWallet(StandInRule.EMAIL, 600.0)
        click("確認提交求票")
        waitText("正在為你匹配賣家，請耐心等候")
        assertTrue(has("求票進度") && has("匹配中"))
        val d = demand()
        // The demand records the tier zone $880, two tickets, a 600 deposit, a budget of 900 and
        // the remark.
        assertEquals(listOf("$880", 2, 600.0, 900.0, "靠走道"), listOf(d.zone, d.quantity, d.deposit, d.budgetMax, d.remark))
        val prefs = d.preferences!!
        // The zone choices are kept in preferences as a JSON array, in the order they were
        // clicked.
        assertEquals("[\"$1280\",\"$880\"]", prefs["zonePreferences"].toString())
        assertEquals("four_in_row", prefs["seatGroupPreference"].asString)
        assertTrue(prefs["acceptSingle"].asBoolean)
        assertEquals("+852 61234567", prefs["contactPhone"].asString)
    }

    @Test
    fun waitingPagePollsEvery10SecondsAndPaysTheBalanceAfterConfirmation() {
        login()
        // Two tickets: 600 is credited, and the final zero balance below shows that all of it is
        // held as the deposit.
        val id = createDemand(2)
        openRequest()
        click("我的求票")
        waitText("查看詳情")
        click("查看詳情")
        waitText("正在為你匹配賣家，請耐心等候")
        // The match is made at 1000; the 1400 due below equals two tickets at 1000 less the 600
        // deposit.
        StandIn.matchDemand(id, 1000.0)
        // Eight seconds is short of the 10-second poll, so the page has not yet picked up the
        // match.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertTrue(!has("支付尾款"))
        // waitText moves the clock on until the poll sees the match.
        waitText("已匹配到賣家，請於期限前支付尾款")
        assertTrue(has("待付尾款") && has("HKD 1400.00"))
        // Short of funds: the dialog gives the server's message (as the page does), not deposit figures.
        click("支付尾款")
        click("確認支付")
        waitText("錢包餘額不足")
        // The message appears twice, once on the page and once in the dialog.
        assertEquals(2, count("可用餘額不足，尾款需 HK$ 1400.00"))
        // Nothing about deposits appears in the short-funds dialog.
        assertTrue(!has("需要保證金", substring = true))
        click("知道了")
        StandIn.creditWallet(StandInRule.EMAIL, 1400.0)
        click("支付尾款")
        waitText("確認支付尾款？")
        click("確認支付")
        waitText("待配票")
        assertEquals("尾款支付成功", ShadowToast.getTextOfLatestToast())
        assertEquals("paid_waiting", demand().status)
        // The whole 1400 credited went to the balance payment, leaving nothing.
        assertEquals(0.0, StandIn.withStore { it.account(StandInRule.EMAIL)!!.available }, 0.0)
    }

    @Test
    fun myRequestsFiltersByStatusOpensADemandAndCancelsItAfterConfirmation() {
        login()
        createDemand()
        val matched = createDemand()
        // Only the second demand is matched, so it waits for payment while the first is still
        // matching.
        StandIn.matchDemand(matched, 1000.0)
        openRequest()
        click("我的求票")
        waitText("待付尾款")
        assertEquals(2, count("查看詳情"))
        // 待付款 keeps only the matched demand.
        click("待付款")
        until { count("查看詳情") == 1 }
        assertTrue(!has("匹配中"))
        // 其他 matches neither demand.
        click("其他")
        waitText("暫無求票記錄")
        click("全部")
        until { count("查看詳情") == 2 }
        // Index 1 opens the demand that is still matching, as the waiting page shows.
        rule.onAllNodesWithText("查看詳情")[1].performScrollTo().performClick()
        waitText("正在為你匹配賣家，請耐心等候")
        click("取消求票")
        waitText("確認取消求票？")
        click("確認取消")
        waitText("已取消")
        assertEquals("已取消，保證金已解凍退回錢包", ShadowToast.getTextOfLatestToast())
        StandIn.withStore { s ->
            assertEquals(listOf("cancelled", "waiting_payment"), s.demands.map { it.status })
            // Each demand took its 300 credit as a deposit, and cancelling the first refunds 300.
            assertEquals(300.0, s.account(StandInRule.EMAIL)!!.available, 0.0)
        }
    }
}
