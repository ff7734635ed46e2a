/*
 * Runs one test per repository job through BuyerApplication's repositories, against the data
 * StandInRule prepares: auth, home feed, show detail, ticket offers, checkout, orders, wallet and
 * bank cards, profile and addresses, chat, smart matching and app updates. It also defines the
 * helpers the data tests share: app for the live application, failure for capturing the exception
 * a block must throw, and order for creating a one-ticket order. Tests that need states the app
 * cannot reach on its own, such as a paid order, a shipped order or a support reply, set them
 * through the StandIn helpers, then read the result back through the repositories.
 */
package com.syromex.buyer.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.data.remote.AnyValues
import com.syromex.buyer.data.remote.ApiErrorParser
import com.syromex.buyer.data.remote.CreateAddressRequest
import com.syromex.buyer.data.remote.CreateBankCardRequest
import com.syromex.buyer.data.remote.CreateSmDemandRequest
import com.syromex.buyer.data.remote.UpdateAddressRequest
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.testing.StandInRule.Companion.EMAIL
import com.syromex.buyer.testing.StandInRule.Companion.PASSWORD
import com.syromex.buyer.testing.creditWallet
import com.syromex.buyer.testing.lastEmailCode
import com.syromex.buyer.testing.markPaid
import com.syromex.buyer.testing.matchDemand
import com.syromex.buyer.testing.setLatestVersion
import com.syromex.buyer.testing.shipOrder
import com.syromex.buyer.testing.supportSays
import com.syromex.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * This is a getter, so each use reads the application Robolectric currently runs, with no copy
 * held across tests.
 */
internal val app get() = ApplicationProvider.getApplicationContext<BuyerApplication>()

/** The error [block] ends with (fails the test when it ends normally). */
internal suspend fun failure(block: suspend () -> Unit): Throwable =
    try { block(); null } catch (e: Exception) { e } ?: throw AssertionError("expected a failure")

/** Creates and starts paying an order of one ticket of [inventoryId] (at its own event time) as the signed-in buyer. */
internal suspend fun order(ticketId: String, inventoryId: String, payMethod: String = "ALIPAY_CN", addressId: String? = null): String {
    // Loads the seat-confirm inventory with no date filter, then orders one ticket at that
    // inventory's own event time; the promo code is always null, and the address is null unless
    // one is passed.
    val inv = app.ticketRepository.loadSeatConfirm(ticketId, inventoryId, null).inventory
    return app.checkoutRepository.createOrderAndPay(ticketId, inv, inv.eventTime, 1, addressId, null, payMethod).orderId
}

/** One test per repository job, through BuyerApplication's repositories against the stand-in. */
@RunWith(AndroidJUnit4::class)
class RepositoryJobsTest {
    @get:Rule val stubs = StandInRule()

    /**
     * Each test that needs a session logs in as the seeded buyer first.
     */
    private suspend fun login() = app.authRepository.login(EMAIL, PASSWORD)

    @Test
    fun authLogsInRegistersAndClosesAccounts() = runBlocking<Unit> {
        val auth = app.authRepository
        // A wrong password is refused with the wrong email-or-password message.
        assertEquals("郵箱或密碼錯誤", failure { auth.login(EMAIL, "Wrong1234") }.message)
        // The email is trimmed and matched regardless of case.
        auth.login(" Buyer@Example.COM ", PASSWORD)
        with(app.sessionStore.current) { assertTrue(isLoggedIn); assertEquals("1001", userId); assertEquals("測試買家", nickname) }
        auth.logout()
        assertFalse(app.sessionStore.current.isLoggedIn)

        val email = "new.buyer@example.com"
        auth.sendRegisterCode(email)
        // A wrong code is refused before the account is created.
        assertEquals("驗證碼錯誤", failure { auth.register(email, "Abcd1234", "000000", null) }.message)
        // Registering with the last code sent logs the new account in and trims the nickname.
        auth.register(email, "Abcd1234", StandIn.lastEmailCode(email)!!, " 新買家 ")
        with(app.sessionStore.current) { assertTrue(isLoggedIn); assertEquals(email, this.email); assertEquals("新買家", nickname) }
        assertEquals("該郵箱已註冊", failure { auth.sendRegisterCode(email) }.message)

        // A wrong password refuses the closure and leaves the session in place.
        assertEquals("密碼錯誤", failure { auth.closeAccount("Wrong1234") }.message)
        assertTrue(app.sessionStore.current.isLoggedIn)
        auth.closeAccount("Abcd1234")
        assertFalse(app.sessionStore.current.isLoggedIn)
        // A closed account can no longer log in and gets its own message.
        assertEquals("賬戶已註銷", failure { auth.login(email, "Abcd1234") }.message)
    }

    @Test
    fun homeLoadsFeedMorePagesSearchesAndFiltersShows() = runBlocking<Unit> {
        val home = app.homeRepository
        val feed = home.loadHome()
        // Hot events come in their own order, and the first page of shows holds five with more to
        // come.
        assertEquals(listOf("202", "201", "204"), feed.hotEvents.map { it.idText })
        assertEquals(listOf("203", "202", "201", "205", "204"), feed.moreShows.map { it.idText })
        assertTrue(feed.hasMoreShows)
        // A second loadHome returns the same instance, so the feed is cached.
        assertSame(feed, home.loadHome())
        // Loading from offset 5 appends 206 to the five already shown and reports no more pages.
        val more = home.loadMoreShows(5)
        assertEquals(listOf("203", "202", "201", "205", "204", "206"), more.shows.map { it.idText })
        assertFalse(more.hasMore)
        assertEquals(listOf("202", "201", "206"), home.loadHotSearches().map { it.idText })
        // The search keyword is trimmed before matching.
        assertEquals(listOf("201"), home.searchConcerts(" 星河 ").map { it.idText })
        assertEquals(listOf("202"), home.listShows(region = "mo").map { it.idText })
        // The region "all" puts no limit on region, so only the seven-day window and the music
        // category filter the list.
        assertEquals(listOf("203"), home.listShows(region = "all", datePreset = "7d", category = "music").map { it.idText })
        // The keyword is trimmed, and the match carries its page slug in page_url.
        with(home.listShows(keyword = " Seoul ").single()) { assertEquals("seoul-wave-festival", page_url); assertEquals("204", idText) }
    }

    @Test
    fun showDetailLoadsApiDataPageExtrasAndNews() = runBlocking<Unit> {
        val repo = app.showDetailRepository
        val d = repo.load("/stellar-band-hk-2026.html", "", null, "")
        assertEquals("星河樂團", d.artistName)
        // All sessions point at the one buy page of ticket 101.
        assertEquals(listOf("https://shop.example/buyer/tickets/101"), d.sessions.map { it.buyUrl }.distinct())
        // Counts of sessions, FAQs, songs, links and transport entries read from the show data.
        assertEquals(listOf(2, 2, 3, 1, 1), listOf(d.sessions.size, d.faqs.size, d.songs.size, d.links.size, d.transports.size))
        assertEquals(listOf("stellar-band-extra-show", "stellar-band-merch", "stellar-band-seat-map").sorted(), d.news.map { it.idOrSlug }.sorted())
        assertEquals("https://chat.whatsapp.com/StellarBandHK", d.whatsappUrl)
        // 202's JSON lacks covers, WhatsApp and coordinates: they come from its HTML page.
        val lin = repo.load("lin-xiaoqing-fanmeet-macau", "202", null, "")
        assertEquals("https://chat.whatsapp.com/LinFanmeetMO", lin.whatsappUrl)
        // The map embed URL is built from the coordinates found on the page.
        assertEquals("https://maps.google.com/maps?q=22.145,113.554&z=15&output=embed", lin.mapEmbedUrl)
        assertTrue(lin.posterUrl!!.contains("top_cover") && lin.backgroundUrl!!.contains("top_background"))
        assertEquals(listOf("lin-fanmeet-rules"), lin.news.map { it.idOrSlug })
        assertEquals("找不到此演出", failure { repo.load("no-such-show", "", null, "") }.message)

        // A trimmed numeric news id resolves to the article with that slug.
        val article = repo.loadNewsArticle(" 301 ")
        assertEquals("stellar-band-extra-show", article.idOrSlug)
        assertTrue(article.blocks.isNotEmpty())
        // The related articles exclude the article itself.
        assertEquals(setOf("stellar-band-merch", "stellar-band-seat-map"), article.related.map { it.idOrSlug }.toSet())
        assertEquals("找不到此消息", ApiErrorParser.fromThrowable(failure { repo.loadNewsArticle("no-such-news") }))
    }

    @Test
    fun ticketCatalogOffersSeatConfirmAndTicketId() = runBlocking<Unit> {
        val repo = app.ticketRepository
        val catalog = repo.loadCatalog()
        // The catalog includes the VIP card 99 alongside the event tickets.
        assertEquals(setOf("101", "102", "103", "104", "99"), catalog.map { it.idText }.toSet())
        // The past session (-3 days) of 101 is no date option.
        val dates = repo.dateOptions(catalog.first { it.idText == "101" }.eventTime)
        assertEquals(2, dates.size)
        // All sessions: sold-out 5004 dropped, cheapest first, the two cheapest marked, pill by price option.
        val (ticket, rows) = repo.loadOffers("101", null)
        assertEquals("101", ticket!!.idText)
        assertEquals(listOf("5006", "5003", "5005", "5002", "5001"), rows.map { it.id })
        assertEquals(listOf(true, true, false, false, false), rows.map { it.isBestPrice })
        // Pill colours are ARGB values chosen by price option.
        assertEquals(listOf(0xFFF9A8D4, 0xFFF9A8D4, 0xFFFCD34D, 0xFFFCD34D, 0xFFFCA5A5), rows.map { it.pillColor })
        // Filtering by the first date keeps only that session's three offers.
        assertEquals(listOf("5003", "5002", "5001"), repo.loadOffers("101", dates[0].value).second.map { it.id })
        assertEquals("5002", repo.loadSeatConfirm("101", "5002", dates[0].value).inventory.idText)
        // 5005 is not on the first date, so confirming it there fails.
        assertEquals("找不到對應庫存", failure { repo.loadSeatConfirm("101", "5005", dates[0].value) }.message)
        assertEquals("101", repo.resolveTicketId("https://shop.example/buyer/tickets/101", null, null, null))
    }

    @Test
    fun checkoutLoadsPricesCreatesTheOrderAndChecksPayment() = runBlocking<Unit> {
        login()
        val co = app.checkoutRepository
        // Paper ticket by platform: 2 x 1450 + 2 x 20 service + 30 shipping.
        val page = co.loadPage("101", "5002", "", 2)
        assertEquals(2970.0, page.pricing!!.total)
        assertFalse(page.isVip)
        assertTrue(page.addresses.isEmpty())
        // The trimmed code SAVE10 takes 10% off the 2900 ticket subtotal: 2970 - 290 = 2680.
        assertEquals(2680.0, co.loadPricing("101", page.inventory, "", 2, false, " SAVE10 ").total)
        assertEquals("優惠碼無效或已過期", ApiErrorParser.fromThrowable(failure { co.loadPricing("101", page.inventory, "", 2, false, "NOPE") }))
        // A paper ticket delivered by the platform cannot be ordered without an address.
        assertEquals("請選擇收件資料", failure { co.createOrderAndPay("101", page.inventory, "", 2, null, null, "ALIPAY_CN") }.message)

        val address = co.createAddress(CreateAddressRequest("陳大文", "91234567", "九龍彌敦道1號"))
        val pay = co.createOrderAndPay("101", page.inventory, "", 2, address.idText, "HK50", "ALIPAY_CN")
        assertTrue(pay.payUrl.startsWith("https://buy.shop.example/pay/antom/"))
        // The stored order has the HK50 total (2970 - 50 = 2920) and the chosen address.
        StandIn.withStore { s -> s.order(pay.orderId)!!.let { assertEquals(listOf(2920.0, address.idText), listOf(it.total, "${it.addressId}")) } }
        // Before any payment the check reports not settled with a please-wait message.
        with(co.checkPayResult(pay.orderId, "ALIPAY_CN")) { assertEquals(false, settled); assertEquals("尚未收到付款，請稍後再確認", message) }
        StandIn.markPaid(pay.orderId)
        assertEquals(true, co.checkPayResult(pay.orderId, "ALIPAY_CN").settled)
    }

    @Test
    fun ordersListDetailLogisticsResaleAndPickup() = runBlocking<Unit> {
        login()
        val id = order("101", "5001")
        val orders = app.ordersRepository
        assertEquals(listOf(id), orders.listOrders().map { it.idText })
        assertEquals("pending", orders.getOrder(id).status)
        // Logistics are unavailable until the order has been shipped.
        with(orders.getLogistics(id)) { assertEquals(false, available); assertEquals("尚未填寫物流信息", message) }
        StandIn.markPaid(id)
        StandIn.shipOrder(id)
        with(orders.getLogistics(id)) { assertEquals("SF1234567890", trackingNumber); assertEquals(1, traces!!.size) }
        // A buyer not registered as a seller gets "register" back; a second request for the same
        // order is refused.
        assertEquals("register", orders.startResale(id, 3000.0))
        assertEquals("該訂單已在轉售中", failure { orders.startResale(id, 3000.0) }.message)
        orders.confirmPickup(id)
        // confirmPickup moves the order to buyer_received.
        assertEquals("buyer_received", orders.getOrder(id).status)
        assertEquals("訂單不存在", failure { orders.getOrder("999999") }.message)

        val listed = order("101", "5005")
        StandIn.markPaid(listed)
        StandIn.withStore { it.account(EMAIL)!!.sellerRegistered = true }
        // Once the account is a registered seller, resale lists the paid order at once.
        assertEquals("listed", orders.startResale(listed, 1500.0))
    }

    @Test
    fun profileWalletRechargeBankCardsAndWithdrawals() = runBlocking<Unit> {
        login()
        val p = app.profileRepository
        val recharge = p.createWalletRecharge(500.0, "ALIPAY_CN")
        // The recharge returns an id that markPaid settles, crediting 500 and adding a recharge
        // line to the ledger.
        StandIn.markPaid(recharge)
        p.loadWallet().let { (wallet, ledger) -> assertEquals(500.0, AnyValues.money(wallet.availableBalance)); assertEquals("recharge", ledger.first().bizType) }

        p.saveBankCard(null, CreateBankCardRequest("匯豐銀行", accountNumber = "123456789", accountName = "CHAN TAI MAN"))
        p.saveBankCard(null, CreateBankCardRequest("中銀香港", accountNumber = "987654321", accountName = "CHAN TAI MAN"))
        val (hsbc, boc) = p.listBankCards()
        // The first saved card becomes the default.
        assertTrue(hsbc.defaultCard)
        p.setDefaultBankCard(boc.idText)
        assertEquals("中銀香港", p.listBankCards().single { it.defaultCard }.bankName)
        p.saveBankCard(boc.idText, CreateBankCardRequest("中銀香港", accountNumber = "111122223333", accountName = "CHAN TAI MAN"))
        p.deleteBankCard(hsbc.idText)
        // The masked number shows only the last four digits of the edited card.
        assertEquals("**** **** **** 3333", p.listBankCards().single().maskedNumber)

        assertEquals(10.0, p.withdrawalFeeHkd(), 0.0)
        assertEquals("最低提現金額為 HK$100", failure { p.createWithdrawal(boc.idText, 50.0) }.message)
        p.createWithdrawal(boc.idText, 200.0)
        with(p.listWithdrawals().single()) { assertEquals(200.0, AnyValues.money(actualAmount)); assertEquals("pending", status) }
        // The 10 fee is taken on top of the 200 withdrawn: 500 - 200 - 10 = 290.
        assertEquals(290.0, AnyValues.money(p.loadWallet().first.availableBalance))
    }

    @Test
    fun profileDetailsPasswordAddressesAndFaceToFace() = runBlocking<Unit> {
        login()
        val p = app.profileRepository
        assertEquals("測試買家", p.loadProfile().nickname)
        // The nickname is trimmed, and the phone is stored as +852 with the spaces and dash
        // removed: "+85291234567".
        p.updateProfile(" 新名字 ", " 852 ", "9123-4567")
        assertEquals("新名字", app.sessionStore.current.nickname)
        assertEquals("+85291234567", StandIn.withStore { it.account(EMAIL)!!.fullPhone })
        p.sendResetPasswordCode(EMAIL)
        p.resetPassword(EMAIL, StandIn.lastEmailCode(EMAIL)!!, "newpass1")
        // Logging in with the new password shows the reset took effect.
        app.authRepository.login(EMAIL, "newpass1")

        val co = app.checkoutRepository
        val home = co.createAddress(CreateAddressRequest("陳大文", "91234567", "九龍彌敦道1號"))
        val office = co.createAddress(CreateAddressRequest("陳大文", "91234567", "中環皇后大道中2號"))
        co.setDefaultAddress(office.idText)
        co.updateAddress(home.idText, UpdateAddressRequest(detailAddress = "沙田正街3號"))
        co.deleteAddress(office.idText)
        // The office default was deleted, so the remaining address is not the default; its display
        // line is prefixed with the region.
        with(co.loadAddresses().single()) { assertEquals("中國香港 沙田正街3號", displayLine); assertFalse(isDefaultAddress) }

        // Face-to-face orders are listed once paid, with a pickup code, until the buyer confirms receipt.
        val id = order("103", "5010")
        // Unpaid face-to-face orders are not listed.
        assertTrue(p.listFaceToFaceOrders(null).isEmpty())
        StandIn.markPaid(id)
        val f2f = p.listFaceToFaceOrders("pending").single()
        assertEquals(id, f2f.idText)
        assertTrue(f2f.pickupCode!!.isNotBlank())
        p.confirmFaceToFaceReceipt(id)
        // After receipt is confirmed the order leaves the pending filter but still appears under
        // "all".
        assertTrue(p.listFaceToFaceOrders("pending").isEmpty())
        assertEquals("buyer_received", p.listFaceToFaceOrders("all").single().status)
    }

    @Test
    fun chatOpensSupportSendsListsAndMarksRead() = runBlocking<Unit> {
        login()
        val chat = app.chatRepository
        val support = chat.openOfficialSupport()
        assertTrue(support.isOfficialSupport)
        // The message content is trimmed and marked outgoing.
        with(chat.sendMessage(support.idText, "  你好  ")) { assertEquals("你好", content); assertTrue(isOutgoing) }
        StandIn.supportSays(EMAIL, "請問有什麼可以幫到你？")
        with(chat.listConversations("1001").single()) { assertEquals(1, unreadCount); assertEquals("請問有什麼可以幫到你？", lastMessage) }
        // Only the conversations of user 1001 are listed; another user id gets none.
        assertTrue(chat.listConversations("2002").isEmpty())
        val messages = chat.listMessages(support.idText)
        assertEquals(listOf("你好", "請問有什麼可以幫到你？"), messages.map { it.content })
        // beforeId pages backwards, returning only the messages older than the given one.
        assertEquals(listOf("你好"), chat.listMessages(support.idText, beforeId = messages.last().idText).map { it.content })
        chat.markRead(support.idText)
        assertEquals(0, chat.listConversations("1001").single().unreadCount)
        // A message that trims to empty is refused.
        assertEquals("訊息內容不能為空", failure { chat.sendMessage(support.idText, "   ") }.message)
    }

    @Test
    fun smartMatchingCreatesCancelsMatchesAndPaysDemands() = runBlocking<Unit> {
        login()
        val sm = app.smartMatchingRepository
        // Smart matching offers 101, 102 and 104, not 103 or the VIP card.
        assertEquals(setOf("101", "102", "104"), sm.listTickets().map { it.idText }.toSet())
        val options = sm.loadOptions("101")
        assertEquals(1200.0 to 2600.0, sm.budgetBounds(options, "$1280"))
        fun request(qty: Int) = CreateSmDemandRequest("101", options.eventTimes!!.first(), "$1280", 2000.0, qty, null, mapOf("acceptSingle" to true))
        // With an empty wallet, creating a demand fails with an insufficient-balance error.
        assertTrue(sm.isInsufficientBalance(failure { sm.createDemand(request(1)) }))

        StandIn.creditWallet(EMAIL, 2000.0)
        val first = sm.createDemand(request(2))
        // A demand for two tickets freezes 600 of the 2000 credited.
        assertEquals(600.0, AnyValues.money(sm.loadWallet().frozenBalance))
        sm.cancelDemand(first)
        assertEquals("cancelled", sm.getDemand(first).status)
        val second = sm.createDemand(request(1))
        StandIn.matchDemand(second, 1500.0)
        // Matched at 1500, the demand asks for 1200 more, meaning 300 was already frozen for one
        // ticket.
        with(sm.getDemand(second)) { assertEquals("waiting_payment", status); assertEquals(1200.0, balanceDue, 0.0); assertTrue(matchHint.isNotBlank()) }
        sm.payBalance(second)
        assertEquals(listOf("paid_waiting", "cancelled"), sm.listDemands().map { it.status })
        // The wallet ends at 2000 - 300 - 1200 = 500 available, with nothing frozen.
        with(sm.loadWallet()) { assertEquals(500.0, AnyValues.money(availableBalance)); assertEquals(0.0, AnyValues.money(frozenBalance)) }
    }

    @Test
    fun appUpdateFetchesTheManifestAndDownloadsTheApk() = runBlocking<Unit> {
        val updates = app.appUpdateRepository
        // The default manifest offers version 11.
        assertEquals(11, updates.fetchLatest()!!.versionCode)
        StandIn.setLatestVersion(12, force = true, notes = "  新功能  ")
        val m = updates.fetchLatest()!!
        // The force flag is read and the notes are trimmed.
        assertEquals(listOf<Any>(12, true, "新功能"), listOf(m.versionCode, m.force, m.notes))
        var progress = 0L
        val apk = updates.download(m.resolvedDownloadUrl()) { done, _ -> progress = done }
        assertTrue(apk.length() >= 1_000_000)
        // The last progress value equals the file length, so the callback reports bytes written.
        assertEquals(apk.length(), progress)
        // The file starts with the ZIP signature "PK", as an APK does.
        assertEquals("PK", apk.readBytes().copyOf(2).toString(Charsets.ISO_8859_1))
    }
}
