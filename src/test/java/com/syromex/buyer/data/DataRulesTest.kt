/*
 * Checks the data-layer rules through the application's repositories, backed by StandIn. The rules
 * covered are the session life from a JWT exp or expiresIn, session clearing when an authenticated
 * call is refused, rewriting of every API request by the base URL, and ApiErrorParser's messages.
 * It also covers ticket-id resolution, delivery-method switching near the event, pay-channel and
 * return-URL choice, order-list parsing and update-download checks. Several tests read or change
 * StandIn's store directly through withStore to set up or verify state the repositories cannot
 * reach.
 */
package com.syromex.buyer.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonParser
import com.syromex.buyer.data.remote.ApiErrorParser
import com.syromex.buyer.data.remote.AuthException
import com.syromex.buyer.data.remote.AuthUser
import com.syromex.buyer.data.remote.CheckoutApi
import com.syromex.buyer.data.remote.PopupTicketDto
import com.syromex.buyer.data.remote.SessionExpiredException
import com.syromex.buyer.data.repository.BuyerDeliveryMethod
import com.syromex.buyer.data.repository.OrdersRepository
import com.syromex.buyer.data.session.JwtTokens
import com.syromex.buyer.data.update.AppUpdateConfig
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.testing.StandInRule.Companion.EMAIL
import com.syromex.buyer.testing.StandInRule.Companion.PASSWORD
import com.syromex.buyer.testing.payAttempts
import com.syromex.buyer.testing.setLatestVersion
import com.syromex.buyer.testing.tokenFor
import com.syromex.stubs.StandIn
import java.io.IOException
import java.lang.reflect.Proxy
import java.net.SocketTimeoutException
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException
import retrofit2.Response

/** The rules the data jobs rest on: session, base URL, errors, ticket ids, delivery, pay routing, order lists, updates. */
@RunWith(AndroidJUnit4::class)
class DataRulesTest {
    @get:Rule val stubs = StandInRule()

    /**
     * A signed-in user to pair with hand-made tokens in saveLogin.
     */
    private val user = AuthUser(id = 1001, email = EMAIL)

    /**
     * Builds a JWT-shaped string from base64url parts without padding, joined by dots, plus a
     * literal signature; it is enough for JwtTokens to read exp.
     */
    private fun jwt(payload: String) = listOf("""{"alg":"HS256"}""", payload).joinToString(".") {
        Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray())
    } + ".sig"

    @Test
    fun loginSavesTheSessionWhichEndsThirtySecondsBeforeTheJwtExpiry() = runBlocking<Unit> {
        app.authRepository.login(EMAIL, PASSWORD)
        // The session end stored at login is the expiry read from the token's exp.
        val exp = JwtTokens.expiryMillis(app.sessionStore.current.token!!)!!
        assertEquals(exp, app.sessionStore.current.expiresAtMillis)
        // The login token lives about seven days (604,800,000 ms); the 10-second window absorbs
        // the time the test takes.
        assertTrue(exp - System.currentTimeMillis() in 604_790_000L..604_800_000L)

        val token = jwt("""{"exp":100}""")
        // exp is in seconds, so 100 becomes 100,000 ms.
        assertEquals(100_000L, JwtTokens.expiryMillis(token))
        assertFalse(JwtTokens.isExpired(token, nowMillis = 69_999))
        // A token counts as expired 30 s before exp: 69,999 ms is still valid and 70,000 ms is
        // not.
        assertTrue(JwtTokens.isExpired(token, nowMillis = 70_000))
        assertNull(JwtTokens.expiryMillis(jwt("""{"sub":"1"}""")))
        assertNull(JwtTokens.expiryMillis("opaque"))
        // An unreadable token has no expiry, so it is never treated as expired.
        assertFalse(JwtTokens.isExpired("opaque"))

        // A token living less than the skew is purged on the next read; one living longer stays.
        app.sessionStore.saveLogin(StandIn.tokenFor(EMAIL, 20), user)
        // A 20-second token is inside the 30-second skew, so reading current drops it.
        assertNull(app.sessionStore.current.token)
        app.sessionStore.saveLogin(StandIn.tokenFor(EMAIL, 40), user)
        assertTrue(app.sessionStore.current.isLoggedIn)
        // Without a JWT exp, expiresIn counts; with neither the session has no end.
        app.sessionStore.saveLogin("opaque", user, expiresInSeconds = 3600)
        // 3600 s from now, checked within a 10-second window.
        assertTrue(app.sessionStore.current.expiresAtMillis!! - System.currentTimeMillis() in 3_590_000L..3_600_000L)
        app.sessionStore.saveLogin("opaque", user, expiresInSeconds = null)
        assertTrue(app.sessionStore.current.isLoggedIn)
        assertNull(app.sessionStore.current.expiresAtMillis)
    }

    @Test
    fun unauthorizedAnswerToAnAuthenticatedCallClearsTheSession() = runBlocking<Unit> {
        // With no session, the wallet call fails with the no-token message.
        assertEquals("未找到Token，請先登入", failure { app.profileRepository.loadWallet() }.message)
        app.authRepository.login(EMAIL, PASSWORD)
        val token = app.sessionStore.current.token!!
        // A forged signature: the app still thinks it is signed in until the server answers 401.
        app.sessionStore.saveLogin(token.substringBeforeLast('.') + ".forged", user)
        assertTrue(app.sessionStore.current.isLoggedIn)
        val error = failure { app.ordersRepository.listOrders() }
        // The 401 turns into SessionExpiredException carrying the server's message, and the stored
        // token is cleared.
        assertTrue(error is SessionExpiredException)
        assertEquals("Token無效", error.message)
        assertNull(app.sessionStore.current.token)
        // A closed account's token is refused the same way; login itself never sends the token.
        app.authRepository.login(EMAIL, PASSWORD)
        // Closing the account in StandIn's store makes the next authenticated call refused as
        // expired, which also logs the app out.
        StandIn.withStore { it.account(EMAIL)!!.closed = true }
        assertTrue(ApiErrorParser.isSessionExpired(failure { app.chatRepository.openOfficialSupport() }))
        assertFalse(app.sessionStore.current.isLoggedIn)
    }

    @Test
    fun apiBaseUrlRewritesEveryApiRequest() = runBlocking<Unit> {
        val store = app.sessionStore
        // Default base: the shop host with the /prod-api/ path.
        assertEquals("https://shop.example/prod-api/", store.apiBaseUrl)
        // Host and base path replaced, "/prod-api" stripped, so the site host answers 404 for the path.
        store.apiBaseUrl = "https://www.eventsite.example/v2"
        // A trailing slash is added to the stored base.
        assertEquals("https://www.eventsite.example/v2/", store.apiBaseUrl)
        // The error names the method and the rewritten path, so the request really left for the
        // new host.
        assertEquals("找不到接口 POST /v2/users/login", failure { app.authRepository.login(EMAIL, PASSWORD) }.message)
        // An unparsable base leaves requests on the Retrofit base; a blank one falls back to the default.
        store.apiBaseUrl = "not a url"
        // Login still succeeds, so an unparsable base leaves requests going to the default.
        app.authRepository.login(EMAIL, PASSWORD)
        store.apiBaseUrl = "  "
        // A blank value resets to the default.
        assertEquals("https://shop.example/prod-api/", store.apiBaseUrl)
        store.apiBaseUrl = "https://www.eventsite.example/"
        // clear() ends the session but keeps the chosen base URL.
        store.clear()
        assertEquals("https://www.eventsite.example/", store.apiBaseUrl)
    }

    @Test
    fun errorParserReadsBodiesExceptionsAndSessionExpiry() {
        // Wraps a JSON body and status code in the HttpException that Retrofit throws for a failed
        // call.
        fun http(code: Int, body: String) = HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))
        assertEquals("庫存不足", ApiErrorParser.fromHttp(http(400, """{"statusCode":400,"message":"庫存不足"}""")))
        // An array of messages is joined with newlines.
        assertEquals("電郵必填\n密碼必填", ApiErrorParser.fromHttp(http(400, """{"message":["電郵必填","密碼必填"]}""")))
        // With no message field, the error field is used.
        assertEquals("Bad Request", ApiErrorParser.fromHttp(http(400, """{"error":"Bad Request"}""")))
        assertEquals("伺服器錯誤（500）", ApiErrorParser.fromHttp(http(500, "  ")))
        // A blank body, or JSON with neither message nor error, gives the generic server error
        // with the code.
        assertEquals("伺服器錯誤（502）", ApiErrorParser.fromHttp(http(502, """{"code":1}""")))
        // A body that is not JSON is returned as it stands.
        assertEquals("<html>down</html>", ApiErrorParser.fromHttp(http(503, "<html>down</html>")))

        assertEquals("連線逾時，請稍後再試", ApiErrorParser.fromThrowable(SocketTimeoutException()))
        assertEquals("無法連接到伺服器，請檢查網絡後重試", ApiErrorParser.fromThrowable(IOException()))
        // Each exception kind has its own fixed message; anything unknown gets the generic
        // request-failed one.
        assertEquals("登入已過期，請重新登入後再付款", ApiErrorParser.fromThrowable(SessionExpiredException()))
        assertEquals("請求失敗", ApiErrorParser.fromThrowable(IllegalStateException()))

        // Any 401 counts as session expiry, and so does a 400 whose message is the no-token text.
        assertTrue(ApiErrorParser.isSessionExpired(http(401, "")))
        assertTrue(ApiErrorParser.isSessionExpired(http(400, """{"message":"未找到Token，請先登入"}""")))
        // The expiry keywords cover traditional and simplified Chinese as well as English, matched
        // inside AuthException messages.
        listOf("Token无效", "登录已失效", "會員已過期", "未授權", "unauthorized").forEach {
            assertTrue(it, ApiErrorParser.isSessionExpired(AuthException(it)))
        }
        // The body is read on every call, so a check before the message loses nothing.
        val stock = http(400, """{"message":"庫存不足"}""")
        assertFalse(ApiErrorParser.isSessionExpired(stock))
        // The message still reads correctly after isSessionExpired has looked at the same
        // exception.
        assertEquals("庫存不足", ApiErrorParser.fromThrowable(stock))
        assertFalse(ApiErrorParser.isSessionExpired(SocketTimeoutException()))
    }

    @Test
    fun ticketIdComesFromQueryPathSlugOrCatalog() = runBlocking<Unit> {
        val t = app.ticketRepository
        // A ticketId query parameter wins; otherwise a /buyer/tickets/<id> path is read directly.
        assertEquals("55", t.resolveTicketId("https://shop.example/buy?ticketId=55", null, null, null))
        assertEquals("101", t.resolveTicketId("/buyer/tickets/101", null, null, null))
        // A /buyer/tickets/p/<slug> path is looked up as a page slug in the catalog.
        assertEquals("102", t.resolveTicketId("/buyer/tickets/p/lin-fanmeet-mo", null, null, null))
        // When the first argument is only "#", the second is tried.
        assertEquals("103", t.resolveTicketId("#", "buyer/tickets/103", null, null))
        assertEquals("104", t.resolveTicketId("#", null, null, "seoul-wave-festival"))
        // A title, trimmed and compared loosely, finds 104, the same ticket as the slug
        // seoul-wave-festival.
        assertEquals("104", t.resolveTicketId(null, null, " Seoul Wave Festival 2026 ", null))
        // An unknown slug, with "#" as the fallback, resolves to nothing.
        assertNull(t.resolveTicketId("/buyer/tickets/p/no-such-slug", "#", null, null))
        // An entry with no event URL and no title matches no page and no title.
        assertNull(t.matchCatalogTicket(listOf(PopupTicketDto(id = 9)), null, "Other", "other-page"))
    }

    @Test
    fun deliveryMethodSwitchesToFaceToFaceWithinThreeDaysAndDecidesTheAddress() = runBlocking<Unit> {
        val hk = ZoneId.of("Asia/Hong_Kong")
        fun inHours(h: Long) = LocalDateTime.now(hk).plusHours(h).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        // 70 hours away is within three days, so the trimmed box method becomes event-day
        // face-to-face.
        assertEquals("活動當日面交", BuyerDeliveryMethod.resolve(" TBN收票盒 ", inHours(70)))
        // 74 hours away is outside three days, so the method stays.
        assertEquals("TBN收票盒", BuyerDeliveryMethod.resolve("TBN收票盒", inHours(74)))
        assertEquals("TBN收票盒", BuyerDeliveryMethod.resolve("TBN收票盒", inHours(-2)))
        // A past event time or one that cannot be parsed never triggers the switch.
        assertEquals("TBN收票盒", BuyerDeliveryMethod.resolve("TBN收票盒", "待定"))
        // Electronic transfer stays as it is, even five hours before the event.
        assertEquals("電子票轉贈", BuyerDeliveryMethod.resolve("電子票轉贈", inHours(5)))
        // A blank method resolves to an empty string.
        assertEquals("", BuyerDeliveryMethod.resolve("  ", inHours(5)))
        // Only platform delivery is relabelled (as mail); other methods show unchanged.
        assertEquals(listOf("郵寄", "活動當日面交"), listOf("平台寄送", "活動當日面交").map(BuyerDeliveryMethod::displayLabel))
        // Both traditional and simplified electronic labels count as electronic; a paper qualifier
        // in brackets, "PAPER" and an empty type do not.
        assertEquals(listOf(true, true, false, false, false, false),
            listOf("電子票", "电子门票", "紙質票", "電子票（紙質）", "PAPER", "").map(BuyerDeliveryMethod::isElectronicTicket))
        // A physical address is needed only for a non-electronic ticket, a non-VIP buyer (third
        // argument false) and a method that is not face-to-face.
        assertTrue(BuyerDeliveryMethod.needsPhysicalShippingAddress("TBN收票盒", "紙質票", false))
        assertFalse(BuyerDeliveryMethod.needsPhysicalShippingAddress("TBN收票盒", "電子票", false))
        assertFalse(BuyerDeliveryMethod.needsPhysicalShippingAddress("TBN收票盒", "紙質票", true))
        assertFalse(BuyerDeliveryMethod.needsPhysicalShippingAddress("活動當日面交", "紙質票", false))

        // Through checkout: 103's platform paper ticket is two days away, so it goes face-to-face without an address;
        // the VIP card (99) needs no delivery method; any other stock without one is refused before ordering.
        app.authRepository.login(EMAIL, PASSWORD)
        val faceToFace = order("103", "5009")
        assertEquals("活動當日面交", StandIn.withStore { it.order(faceToFace)!!.deliveryMethod })
        order("99", "5099")
        // Copying real inventory 5001 with a blank delivery method makes the refusal come from the
        // method check alone.
        val inv = app.ticketRepository.loadSeatConfirm("101", "5001", null).inventory.copy(deliveryMethod = " ")
        assertEquals("該庫存未設定有效交票方式，暫無法下單",
            failure { app.checkoutRepository.createOrderAndPay("101", inv, null, 1, null, null, "ALIPAY_CN") }.message)
        // Only the two earlier orders exist, so the refused order never reached the store.
        assertEquals(2, StandIn.withStore { it.orders.size })
    }

    @Test
    fun payMethodPicksThePayEndpointAndReturnUrl() = runBlocking<Unit> {
        app.authRepository.login(EMAIL, PASSWORD)
        val routes = listOf("ALIPAY_CN", "ALIPAY_HK", "WECHAT_SUNRATE", "PAYPAL", "CARD_VISA").map { method ->
            val id = order("101", "5005", method)
            val attempt = StandIn.payAttempts(id).single()
            // Only the two Alipay methods return through the app scheme, with target=result.
            assertEquals(method == "ALIPAY_CN" || method == "ALIPAY_HK", attempt.returnUrl!!.startsWith("syromex://pay/return?orderId=$id&target=result"))
            "${attempt.channel}:${attempt.method}"
        }
        // Alipay and card methods go to antom, WeChat to sunrate and PayPal to paypal.
        assertEquals(listOf("antom:ALIPAY_CN", "antom:ALIPAY_HK", "sunrate:WECHAT_SUNRATE", "paypal:PAYPAL", "antom:CARD_VISA"), routes)

        // Paying an existing order again returns to the target asked for; a cancelled one can no longer be paid.
        val id = order("101", "5005", "PAYPAL")
        app.ordersRepository.startPay(id, "WECHAT_SUNRATE")
        // Paying again from the orders repository returns through the merchant https page, with
        // from=app and target=result.
        assertEquals("https://shop.merchant.example/buyer/order-pay-return?orderId=$id&from=app&target=result",
            StandIn.payAttempts(id).last().returnUrl)
        app.checkoutRepository.startExistingOrderPay(id, "CARD_MASTERCARD", " orders ")
        // The " orders " target is trimmed before it goes into the return URL.
        assertTrue(StandIn.payAttempts(id).last().returnUrl!!.endsWith("target=orders"))
        app.checkoutRepository.cancelUnpaidOrder(id, "不要了")
        // After cancelling, the pay check reports not settled with the cancelled message.
        with(app.checkoutRepository.checkPayResult(id, "WECHAT_SUNRATE")) { assertEquals(false, settled); assertEquals("訂單已取消", message) }
        assertEquals("訂單狀態不可支付", failure { app.ordersRepository.startPay(id, "ALIPAY_CN") }.message)
    }

    @Test
    fun orderListIsReadFromAnArrayOrADataArray() {
        fun listFrom(json: String): List<String?> = runBlocking {
            // Every call except listBuyerOrders throws, and that one returns the raw JSON, so only
            // list parsing is tested.
            val api = Proxy.newProxyInstance(CheckoutApi::class.java.classLoader, arrayOf(CheckoutApi::class.java)) { _, m, _ ->
                if (m.name == "listBuyerOrders") JsonParser.parseString(json) else throw UnsupportedOperationException(m.name)
            } as CheckoutApi
            OrdersRepository(api, app.checkoutRepository).listOrders().map { it.idText }
        }
        // A bare array is read, with numeric and string ids both kept as text.
        assertEquals(listOf("1", "2"), listFrom("""[{"id":1},{"id":"2"}]"""))
        // An envelope's data array is read too, and the whole-number 3.0 becomes "3".
        assertEquals(listOf("3"), listFrom("""{"statusCode":200,"data":[{"id":3.0}]}"""))
        // A data object, or JSON that is neither array nor envelope, gives an empty list.
        assertEquals(emptyList<String>(), listFrom("""{"data":{"id":3}}"""))
        assertEquals(emptyList<String>(), listFrom("\"none\""))
    }

    @Test
    fun updateManifestAndDownloadAreChecked() = runBlocking<Unit> {
        val updates = app.appUpdateRepository
        StandIn.setLatestVersion(0)
        // A manifest with version code 0 gives no update.
        assertNull(updates.fetchLatest())
        StandIn.setLatestVersion(13, notes = "多".repeat(600))
        // Notes are cut to 500 characters: 600 become 500.
        assertEquals(500, updates.fetchLatest()!!.notes.length)

        // Runs a download expected to fail and returns its message.
        suspend fun refused(url: String) = failure { updates.download(url) { _, _ -> } }.message
        // Plain http, the shop host, a path outside /p/, and text that is not a URL are all
        // refused before any download.
        listOf("http://www.buyer-updates.example/p/download-android.php", "https://shop.example/p/download-android.php",
            "https://www.buyer-updates.example/download-android.php", "not a url").forEach { assertEquals(it, "下載地址不可用", refused(it)) }
        // This URL passes the address checks, but the server has no such file, so the download
        // itself fails.
        assertEquals("下載失敗，請稍後再試", refused("https://www.buyer-updates.example/p/missing.apk"))
        // Under 1 MB (the manifest itself) is no installable package.
        assertEquals("安裝套件異常，請重新下載", refused(AppUpdateConfig.VERSION_URL))
    }
}
