/*
 * Exercises RequestTicketViewModel against the seeded local servers: the order of the form checks
 * on goConfirm, the budget rules per tier and session, and the deposit and wallet check on
 * submitDemand. It also covers back navigation and the waiting page, then the pure
 * RequestTicketUiState rules for the list filter together with the repository's status labels.
 * Each view-model test first waits for the ticket list to arrive. It then selects show 101 and
 * waits for its options fetch to end before touching tiers or sessions. All waits go through
 * until, which drains the main looper without moving its clock.
 */
package com.syromex.buyer.request

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.data.repository.RequestDemand
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.testing.creditWallet
import com.syromex.buyer.testing.matchDemand
import com.syromex.buyer.ui.request.RequestListFilter
import com.syromex.buyer.ui.request.RequestTicketPage
import com.syromex.buyer.ui.request.RequestTicketUiState
import com.syromex.buyer.ui.request.RequestTicketViewModel
import com.syromex.stubs.StandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The request view model's rules against the stand-in: form checks, budget, deposit; the list filter and labels. */
@RunWith(AndroidJUnit4::class)
class RequestRulesTest {
    /**
     * StandInRule.before starts the local servers once per JVM and resets them to the seed before
     * each test, so demands and wallet credits never leak between tests.
     */
    @get:Rule val stubs = StandInRule()

    /**
     * Tries cond up to 1500 times, 10 ms apart, so it fails after at least 15 s of wall time;
     * idle() runs only tasks already due, so tasks posted with a delay stay pending.
     */
    private fun until(cond: () -> Boolean) {
        repeat(1500) { if (cond()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        throw AssertionError("condition not met")
    }

    /**
     * A getter, so every read returns the latest state rather than a snapshot.
     */
    private val RequestTicketViewModel.s get() = uiState.value

    /** A view model with its tickets loaded and show 101 selected (first session, first tier $1280). */
    private fun withShow(): RequestTicketViewModel {
        val vm = RequestTicketViewModel(app.smartMatchingRepository, app.sessionStore)
        // Tickets load asynchronously after construction, so first { } could throw
        // NoSuchElementException without this wait.
        until { vm.s.tickets.isNotEmpty() }
        vm.selectTicket(vm.s.tickets.first { it.idText == "101" })
        // selectTicket sets off an options fetch; waiting for it means s.options is filled before
        // callers read it, as the budget test does with options!!.
        until { !vm.s.loadingOptions }
        return vm
    }

    @Test
    fun formChecksRunInOrderThenTheBudgetThenLogin() {
        val vm = RequestTicketViewModel(app.smartMatchingRepository, app.sessionStore)
        until { vm.s.tickets.isNotEmpty() }
        // Each call runs goConfirm and returns the single message it leaves; the checks stop at
        // the first failing field, so each fix below uncovers the next one.
        fun next(): String = vm.goConfirm().let { vm.s.formError }
        assertEquals("請先選擇演出", next())
        vm.selectTicket(vm.s.tickets.first { it.idText == "101" })
        assertEquals("請選擇場次 / 日期", next())
        until { !vm.s.loadingOptions }
        // An empty tier counts as none chosen even though the options have loaded.
        vm.selectTier("")
        assertEquals("請選擇票檔", next())
        vm.selectTier("$880")
        // Zero is rejected; the quantity must be at least 1.
        vm.onQuantityChange("0")
        assertEquals("請輸入有效的購買數量（至少 1 張）", next())
        vm.onQuantityChange("2")
        assertEquals("請填寫聯絡人姓名", next())
        vm.onContactNameChange("陳大文")
        assertEquals("請填寫手機號碼", next())
        vm.onContactPhoneChange("6123 4567")
        assertEquals("請填寫地址", next())
        vm.onContactAddressChange("九龍彌敦道 1 號")
        // Set false explicitly, so the terms check fails whatever its starting value.
        vm.setTermsAgreed(false)
        assertEquals("請同意買家配票保證金機制及私隱政策", next())
        vm.setTermsAgreed(true)
        // Tier $880 has the range 800 - 1800, so 700 fails on goConfirm itself, with no blur
        // needed.
        vm.onBudgetChange("700")
        assertEquals("預算須在參考區間 HKD 800 - 1800 內", next())
        vm.onBudgetChange("1000")
        // Every field is valid now, so only the missing login remains; it is checked after the
        // budget.
        assertEquals("提交求票前須登入買家賬號", next())
        assertTrue(vm.consumeLoginPrompt())
        // consumeLoginPrompt answers true once and then false, so the login page opens once per
        // failed confirm.
        assertFalse("the prompt opens the login page once", vm.consumeLoginPrompt())
        login()
        vm.goConfirm()
        assertEquals(RequestTicketPage.CONFIRM, vm.s.page)
        // The phone typed as "6123 4567" is stored without its space.
        assertEquals("61234567", vm.s.contactPhone)
    }

    @Test
    fun budgetStartsInTheTierRangeIsCheckedOnBlurAndWarnsBelowTheMarketAverage() {
        val vm = withShow()
        // Picking a session refetches the options for that session, which changes the market
        // figures.
        vm.selectDate(vm.s.options!!.eventTimes!!.first())
        until { !vm.s.loadingOptions }
        // Session +20 has stock at 2380, 1450 and 820: minimum 820, average 1550.
        assertEquals(listOf("1550", "參考區間 HKD 1200 - 2600", ""), listOf(vm.s.budgetText, vm.s.budgetHint, vm.s.budgetWarn))
        // The shown average: (2380 + 1450 + 820) / 3 = 1550. The budget starts there because 1550
        // lies inside the tier's 1200 - 2600.
        val warn = "預算低於當前上架庫存均價約 HKD 1550，可能導致匹配不上賣家，建議提高預算"
        // Non-digits are dropped as typed: "13a00" becomes 1300. That is inside the range, so no
        // error, but below 1550, so the warning shows.
        vm.onBudgetChange("13a00")
        assertEquals(listOf("1300", warn, ""), listOf(vm.s.budgetText, vm.s.budgetWarn, vm.s.budgetError))
        // 1100 is below the 1200 floor, yet typing alone raises no error.
        vm.onBudgetChange("1100")
        assertEquals("", vm.s.budgetError)
        // On blur the range error appears and replaces the average warning.
        vm.onBudgetBlur()
        assertEquals(listOf("預算須在參考區間 HKD 1200 - 2600 內", ""), listOf(vm.s.budgetError, vm.s.budgetWarn))
        vm.onBudgetChange("")
        // An empty budget on blur asks for a budget instead of quoting the range.
        vm.onBudgetBlur()
        assertEquals("請輸入每張預算", vm.s.budgetError)
        // $580 (500 - 1200) starts at its ceiling, since the average lies above it.
        vm.selectTier("$580")
        // The average 1550 lies above the tier's ceiling 1200, so the budget starts at 1200, which
        // still sits under the average and keeps the warning.
        assertEquals(listOf("1200", "參考區間 HKD 500 - 1200", warn), listOf(vm.s.budgetText, vm.s.budgetHint, vm.s.budgetWarn))
        // 600 is inside 500 - 1200 but under the 820 cheapest listing, which on blur gives the
        // stronger "too low" error.
        vm.onBudgetChange("600")
        vm.onBudgetBlur()
        assertEquals("預算過低，當前可匹配庫存最低約 HKD 820，將無法匹配賣家，請提高預算", vm.s.budgetError)
        // A tier with no configured range errors at once, without a blur.
        vm.selectTier("Z區")
        assertEquals("所選票區尚未配置參考價格區間", vm.s.budgetError)
    }

    @Test
    fun depositIs300PerTicketAndAShortWalletOpensTheBalancePromptInsteadOfCreating() {
        // " 3 " is trimmed to 3, and 3 × 300 = 900.
        assertEquals(900.0, RequestTicketUiState(quantityText = " 3 ").depositTotal, 0.0)
        // Blank, zero, negative or non-numeric quantities all give a deposit of 0.
        listOf("", "0", "-2", "x").forEach { assertEquals(0.0, RequestTicketUiState(quantityText = it).depositTotal, 0.0) }
        login()
        val vm = withShow()
        // Letters are dropped and the digits cut to four: "12345" becomes "1234".
        vm.onQuantityChange("12a345")
        assertEquals("1234", vm.s.quantityText)
        vm.onQuantityChange("3")
        // 899 is one short of the 900 that three tickets need.
        StandIn.creditWallet(StandInRule.EMAIL, 899.0)
        vm.submitDemand()
        until { !vm.s.submitting }
        assertTrue(vm.s.showBalancePrompt)
        assertEquals(listOf(900.0, 899.0), listOf(vm.s.requiredDeposit, vm.s.walletAvailable))
        // A short wallet opens the balance prompt and never calls the server, so no demand exists.
        assertTrue(StandIn.withStore { it.demands.isEmpty() })
        vm.dismissDialogs()
        // One more brings the wallet to exactly 900, which is enough.
        StandIn.creditWallet(StandInRule.EMAIL, 1.0)
        vm.submitDemand()
        until { vm.s.waitingDemand != null }
        assertEquals(RequestTicketPage.WAITING, vm.s.page)
        assertEquals(listOf(3, 900.0), StandIn.withStore { s -> s.demands.single().let { listOf(it.quantity, it.deposit) } })
        // Back walks up: waiting -> my requests -> form, then leaves the screen.
        assertTrue(vm.onBackFromPage())
        // Back from the waiting page lands on the request list rather than the form.
        assertEquals(RequestTicketPage.MY_REQUESTS, vm.s.page)
        // Another demand's page drops this one's details; leaving a page before its answer starts no poll.
        val id = vm.s.waitingDemand!!.id
        // An unknown id clears the previous demand and shows loading until its error arrives.
        vm.openWaiting("999")
        assertEquals(null to true, vm.s.waitingDemand to vm.s.waitingLoading)
        until { vm.s.waitingError.isNotEmpty() }
        vm.openWaiting(id)
        // Back is pressed before this page's answer arrives; the answer still fills waitingDemand
        // afterwards.
        assertTrue(vm.onBackFromPage())
        until { vm.s.waitingDemand?.id == id }
        // The server status becomes waiting_payment; only a poll could carry that into the view
        // model.
        StandIn.matchDemand(id, 1000.0)
        // Ten seconds of looper clock let any scheduled poll run, and the loop below lets a
        // background fetch finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // The status is unchanged, which shows that leaving early started no poll.
        assertEquals("waiting_matching", vm.s.waitingDemand?.status)
        assertTrue(vm.onBackFromPage())
        // From the form, back returns false, so the screen itself is left.
        assertFalse(vm.onBackFromPage())
    }

    @Test
    fun listFilterPutsEveryStatusUnderExactlyOneTabAndStatusesGetTheirLabels() {
        val statuses = listOf("waiting_seller", "waiting_payment", "pending_payment", "waiting_matching", "top3_ready", "paid_waiting", "cancelled")
        // Each demand's id and status are the same string, and the other fields are blank or
        // fixed.
        val demands = statuses.map { RequestDemand(it, "", it, "", "", "", "", 1, 300.0, 0.0, "", "", 0.0, "", "", emptyMap()) }
        fun shown(filter: RequestListFilter) = RequestTicketUiState(myRequests = demands, listFilter = filter).filteredRequests.map { it.status }
        assertEquals(statuses, shown(RequestListFilter.ALL))
        assertEquals(listOf("waiting_seller"), shown(RequestListFilter.WAITING_SELLER))
        assertEquals(listOf("waiting_payment", "pending_payment"), shown(RequestListFilter.WAITING_PAYMENT))
        assertEquals(listOf("waiting_matching", "top3_ready"), shown(RequestListFilter.WAITING_MATCHING))
        assertEquals(listOf("paid_waiting", "cancelled"), shown(RequestListFilter.OTHER))
        // waiting_matching and top3_ready share one label, an empty status shows "—" and an
        // unknown status is returned as it is.
        assertEquals(
            listOf("待賣家接單", "待付尾款", "待付款", "匹配中", "匹配中", "待配票", "已取消", "—", "on_hold"),
            (statuses + "" + "on_hold").map(app.smartMatchingRepository::statusLabel),
        )
    }
}
