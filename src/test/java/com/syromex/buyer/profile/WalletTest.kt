/*
 * Tests WalletScreen and WalletViewModel against the StandIn store: recharge and its payment
 * return, the order in which recharge and withdrawal checks run, the withdrawal preview's fee
 * split, and the records and ledger rows a withdrawal leaves. The screen reads its payment return
 * from the payReturn state. Setting that state recomposes the screen as if the app had come back
 * from paying, and onPayReturnConsumed clears it again. Bank cards are added through the profile
 * repository, and viaBankCards makes the open wallet reload after the store changes.
 */
package com.syromex.buyer.profile

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.checkout.app
import com.syromex.buyer.checkout.loginAndOrder
import com.syromex.buyer.checkout.until
import com.syromex.buyer.checkout.waitText
import com.syromex.buyer.data.remote.CreateBankCardRequest
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.testing.creditWallet
import com.syromex.buyer.testing.markPaid
import com.syromex.buyer.testing.payAttempts
import com.syromex.buyer.ui.profile.WalletScreen
import com.syromex.buyer.ui.profile.WalletViewModel
import com.syromex.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The wallet against the stand-in: overview, recharge and its pay return, withdraw, ledger, bank-card link. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class WalletTest {
    @get:Rule(order = 0) val stubs = StandInRule()

    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Holds a pair of order id and pay method, or null when no return is pending.
     */
    private val payReturn = mutableStateOf<Pair<String, String>?>(null)

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun open() {
        // Reading payReturn.value inside setContent makes each change recompose WalletScreen with
        // the new value.
        rule.setContent { WalletScreen(onBack = {}, payReturn = payReturn.value, onPayReturnConsumed = { payReturn.value = null }) }
        rule.waitText("可用餘額")
    }

    /**
     * onNode needs exactly one text field on screen, so this works only while a single amount
     * field is shown.
     */
    private fun amount(value: String) = rule.onNode(hasSetTextAction()).performTextReplacement(value)

    private fun addCard() = runBlocking {
        // A null first argument saves a new card; its account number ends in 5678, as the masked
        // row shows later.
        app.profileRepository.saveBankCard(null, CreateBankCardRequest("匯豐銀行", accountNumber = "62220000 5678", accountName = "陳大文"))
    }

    /** Opens 銀行卡管理 and comes back, which reloads the wallet. */
    private fun viaBankCards() {
        rule.onNodeWithText("銀行卡管理").performClick()
        rule.waitText("添加提現賬戶")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitText("餘額提現")
    }

    @Test
    fun rechargeCreatesTheOrderLaunchesPayAndTheReturnTellsWhetherItWasPaid() {
        loginAndOrder(null)
        open()
        rule.onNodeWithText("暫無流水").assertExists()
        // 0 is below the minimum of 1, so the check fires before any order is made.
        amount("0")
        rule.onNodeWithText("立即充值").performClick()
        rule.waitText("充值金額至少為 1")
        rule.onNodeWithText("600").performClick()
        rule.onNodeWithText("Alipay (HK)").performClick()
        // Picking a preset amount and a channel clears the error.
        assertEquals(0, count("充值金額至少為 1"))
        rule.onNodeWithText("立即充值").performClick()
        // The recharge order is made first, then a pay attempt is recorded for it.
        until { StandIn.withStore { s -> s.orders.any { it.kind == "recharge" } } }
        val order = StandIn.withStore { s -> s.orders.single() }
        until { StandIn.payAttempts(order.id.toString()).isNotEmpty() }
        assertEquals(600.0, order.total, 0.0)
        assertEquals("ALIPAY_HK", StandIn.payAttempts(order.id.toString()).single().method)

        // The stand-in answers unpaid: the balance stays and the message says it may come later.
        payReturn.value = order.id.toString() to "ALIPAY_HK"
        rule.waitText("若已完成付款，餘額將稍後入賬")
        // The balance is still shown as zero in three places.
        assertEquals(3, count("HK$ 0.00"))
        StandIn.markPaid(order.id.toString())
        // Setting the same pair again, after onPayReturnConsumed cleared it, counts as a new
        // return.
        payReturn.value = order.id.toString() to "ALIPAY_HK"
        rule.waitText("充值支付已完成，餘額將稍後刷新入賬")
        rule.waitText("充值入賬")
        // The ledger now shows the recharge row with a running balance of 600.
        rule.onNodeWithText("+HK$ 600.00").assertExists()
        rule.onNodeWithText("餘額 HK$ 600.00").assertExists()
    }

    @Test
    fun rechargeChecksTheAmountBeforeThePayChannel() {
        val vm = WalletViewModel(app.profileRepository, app.checkoutRepository)
        // Both the empty channel and the amount of 0.5 are invalid, but the amount is reported
        // first.
        vm.selectPayChannel("")
        vm.updateAmount("0.5")
        vm.submitRecharge()
        assertEquals("充值金額至少為 1", vm.uiState.value.rechargeError)
        vm.updateAmount("1")
        vm.submitRecharge()
        assertEquals("請選擇支付方式", vm.uiState.value.rechargeError)
        // Neither failed submit created an order.
        assertTrue(StandIn.withStore { s -> s.orders.isEmpty() })
    }

    @Test
    fun withdrawSubmitsToTheDefaultCardAndListsTheRecordAndLedgerRows() {
        loginAndOrder(null)
        addCard()
        StandIn.creditWallet(StandInRule.EMAIL, 500.0)
        // Books a zero-amount ledger row of type forfeit, which is shown under its own label
        // below.
        StandIn.withStore { s -> s.book(s.account(StandInRule.EMAIL)!!, "forfeit", "out", 0.0, "") }
        open()
        rule.onNodeWithText("沒收保證金").assertExists()
        rule.onNodeWithText("提現").performClick()
        // The withdraw form preselects the card, shown as its bank name, two spaces and the masked
        // last four digits.
        rule.waitText("匯豐銀行  ****5678")
        // With a balance of 500 and a fee of 10, withdrawing 200 pays out the full 200 and leaves
        // 500 − 200 − 10 = 290.
        amount("200")
        // The record and the balance after submit are what the preview promised.
        listOf("手續費 HK$ 10.00", "實際到賬 HK$ 200.00", "提現後餘額 HK$ 290.00").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("申請提現").performClick()
        rule.waitText("提現申請已提交，請等待審核")
        rule.waitText("提現記錄")
        rule.waitText("到賬 HK$ 200.00")
        // The new withdrawal record is waiting for review.
        rule.onNodeWithText("待審核").assertExists()
        rule.onNodeWithText("HK$ 290.00").assertExists()
        // An unknown ledger type is shown as it is.
        rule.onNodeWithText("withdraw").assertExists()
        // The ledger row takes the amount and the fee together: 200 + 10 = 210.
        rule.onNodeWithText("-HK$ 210.00").assertExists()
    }

    @Test
    fun withdrawChecksRunInOrderAndThePreviewSplitsTheFee() {
        loginAndOrder(null)
        open()
        rule.onNodeWithText("提現").performClick()
        rule.waitText("還沒有收款賬戶，請先新增。")
        amount("50")
        rule.onNodeWithText("申請提現").performClick()
        // The missing card is reported before the amount's minimum of 100.
        rule.waitText("請先選擇收款賬戶")

        addCard()
        StandIn.creditWallet(StandInRule.EMAIL, 205.0)
        // Sets a fee of 150 in the store; viaBankCards then reloads the wallet, so the form shows
        // the new card, balance and fee.
        StandIn.withStore { s -> s.withdrawalFeeHkd = 150.0 }
        viaBankCards()
        rule.waitText("匯豐銀行  ****5678")
        fun check(value: String, error: String) {
            amount(value)
            rule.onNodeWithText("申請提現").performClick()
            rule.waitText(error)
        }
        // 50 fails the minimum, and 300 then fails against the balance of 205.
        check("50", "最低提現金額為 HK$100")
        check("300", "提現金額不能超過可用餘額")
        // Balance 205, fee 150: 85 is left after the hold, so 65 of the fee comes off the amount.
        check("120", "提現金額必須大於手續費")
        // After the error, the preview for 120 shows a fee of 150, a payout of 120 − 65 = 55 and
        // nothing left.
        listOf("手續費 HK$ 150.00", "實際到賬 HK$ 55.00", "提現後餘額 HK$ 0.00").forEach { rule.onNodeWithText(it).assertExists() }

        StandIn.withStore { s -> s.withdrawalFeeHkd = 10.0 }
        viaBankCards()
        // Withdrawing 100 from 205 leaves 105, which is enough to hold the fee of 10, so the full
        // 100 is paid out and 95 remains.
        amount("100")
        rule.waitText("手續費 HK$ 10.00")
        listOf("實際到賬 HK$ 100.00", "提現後餘額 HK$ 95.00").forEach { rule.onNodeWithText(it).assertExists() }
        // Withdrawing 200 leaves only 5, so the other 5 of the fee comes off the amount: 195 is
        // paid out and 0 is left.
        amount("200")
        listOf("實際到賬 HK$ 195.00", "提現後餘額 HK$ 0.00").forEach { rule.waitText(it) }
        // None of the checks or previews submitted a withdrawal.
        assertTrue(StandIn.withStore { s -> s.withdrawals.isEmpty() })
    }
}
