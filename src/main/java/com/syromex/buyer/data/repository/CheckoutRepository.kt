/*
 * Runs the buyer checkout flow against a ticket API and a checkout API. It builds the checkout
 * page from the ticket, the chosen inventory, optional pricing, saved addresses and a membership
 * flag. It also manages shipping addresses, creates an order and starts payment on one of three
 * payment back ends, and checks payment results. Most checkoutApi envelopes pass through
 * assertSuccess, and wrap turns other throwables into SessionExpiredException or AuthException, so
 * callers handle two error types. A usual sequence is loadPage, then loadPricing again when a
 * promotion code changes, then createOrderAndPay, then capturePaypal or checkPayResult.
 */
package com.syromex.buyer.data.repository

import android.net.Uri
import com.syromex.buyer.data.remote.AntomPayRequest
import com.syromex.buyer.data.remote.ApiEnvelope
import com.syromex.buyer.data.remote.ApiErrorParser
import com.syromex.buyer.data.remote.AuthException
import com.syromex.buyer.data.remote.BuyerAddressDto
import com.syromex.buyer.data.remote.CancelOrderRequest
import com.syromex.buyer.data.remote.CapturePaypalRequest
import com.syromex.buyer.data.remote.CheckOrderPayRequest
import com.syromex.buyer.data.remote.CheckoutApi
import com.syromex.buyer.data.remote.CheckoutPricingDto
import com.syromex.buyer.data.remote.CreateAddressRequest
import com.syromex.buyer.data.remote.CreateOrderRequest
import com.syromex.buyer.data.remote.PayCheckDto
import com.syromex.buyer.data.remote.PaypalPayRequest
import com.syromex.buyer.data.remote.SessionExpiredException
import com.syromex.buyer.data.remote.SunratePayRequest
import com.syromex.buyer.data.remote.TicketApi
import com.syromex.buyer.data.remote.TicketInventoryDto
import com.syromex.buyer.data.remote.UpdateAddressRequest
import java.io.IOException

class CheckoutRepository(
    private val ticketApi: TicketApi,
    private val checkoutApi: CheckoutApi
) {
    /**
     * Missing ticket data or no inventory entry whose idText equals inventoryId throws a plain
     * IOException; these two errors are not passed through wrap.
     */
    suspend fun loadPage(
        ticketId: String,
        inventoryId: String?,
        eventTime: String?,
        quantity: Int
    ): CheckoutPagePayload {
        val inventory = ticketApi.getPublicInventory(
            ticketId = ticketId,
            eventTime = eventTime?.takeIf { it.isNotBlank() }
        )
        // The copy forces the ticket id to the requested ticketId, whatever id the response
        // carried.
        val ticket = inventory.ticket?.copy(id = ticketId)
            ?: throw IOException("找不到票務資訊")
        val target = inventory.inventory.orEmpty()
            .firstOrNull { it.idText == inventoryId }
            ?: throw IOException("找不到對應庫存")

        val isVip = loadIsVip(ticketId)
        // Address errors become an empty list so the page still loads; only a session-expired
        // error is rethrown, converted by wrap.
        val addresses = try {
            loadAddresses()
        } catch (error: Throwable) {
            if (ApiErrorParser.isSessionExpired(error)) throw wrap(error)
            emptyList()
        }
        // Pricing failures leave the page without a price instead of failing it
        val pricing = try {
            loadPricing(
                ticketId = ticketId,
                inventory = target,
                eventTime = eventTime,
                quantity = quantity,
                isVip = isVip,
                promotionCode = null
            )
        } catch (_: Throwable) {
            null
        }
        return CheckoutPagePayload(
            ticket = ticket,
            inventory = target,
            pricing = pricing,
            addresses = addresses,
            isVip = isVip
        )
    }

    /**
     * Quantity is clamped to at least 1, so 0 or -3 is priced as 1. An empty resolved delivery
     * method and a blank promotion code are sent as null. VIP membership tickets always send
     * "false" for isVip, even for a member.
     */
    suspend fun loadPricing(
        ticketId: String,
        inventory: TicketInventoryDto,
        eventTime: String?,
        quantity: Int,
        isVip: Boolean,
        promotionCode: String?
    ): CheckoutPricingDto = ticketApi.getCheckoutPricing(
        ticketId = ticketId,
        seatCategoryId = inventory.idText,
        quantity = quantity.coerceAtLeast(1),
        deliveryMethod = BuyerDeliveryMethod.resolve(inventory.deliveryMethod, eventTime).takeIf { it.isNotEmpty() },
        isVip = if (isVip && !BuyerDeliveryMethod.isVipMembershipTicket(ticketId)) "true" else "false",
        promotionCode = promotionCode?.trim()?.takeIf { it.isNotEmpty() }
    )

    /**
     * A successful response with null data yields an empty list.
     */
    suspend fun loadAddresses(): List<BuyerAddressDto> =
        checkoutApi.listAddresses().assertSuccess("獲取收件資料失敗").data.orEmpty()

    /**
     * A success status with null data is still treated as a failure.
     */
    suspend fun createAddress(request: CreateAddressRequest): BuyerAddressDto =
        checkoutApi.createAddress(request).assertSuccess("新增收件資料失敗").data
            ?: throw AuthException("新增收件資料失敗")

    suspend fun updateAddress(id: String, request: UpdateAddressRequest): BuyerAddressDto =
        checkoutApi.updateAddress(id, request).assertSuccess("更新收件資料失敗").data
            ?: throw AuthException("更新收件資料失敗")

    suspend fun deleteAddress(id: String) {
        checkoutApi.deleteAddress(id).assertSuccess("刪除收件資料失敗")
    }

    suspend fun setDefaultAddress(id: String) {
        checkoutApi.setDefaultAddress(id).assertSuccess("設置默認地址失敗")
    }

    /**
     * Validation runs before any order exists: a missing delivery method (unless this is a VIP
     * membership ticket) or a missing address when shipping is needed throws without creating an
     * order. The address id is sent only when shipping needs it.
     */
    suspend fun createOrderAndPay(
        ticketId: String,
        inventory: TicketInventoryDto,
        eventTime: String?,
        quantity: Int,
        addressId: String?,
        promotionCode: String?,
        payMethod: String
    ): PayLaunchPayload {
        val deliveryMethod = BuyerDeliveryMethod.resolve(inventory.deliveryMethod, eventTime)
        if (!BuyerDeliveryMethod.isVipMembershipTicket(ticketId) && deliveryMethod.isEmpty()) {
            throw AuthException("該庫存未設定有效交票方式，暫無法下單")
        }
        val requiresAddress = BuyerDeliveryMethod.needsPhysicalShippingAddress(
            deliveryMethod = deliveryMethod,
            ticketType = inventory.ticketType,
            isVipMembershipTicket = BuyerDeliveryMethod.isVipMembershipTicket(ticketId)
        )
        if (requiresAddress && addressId.isNullOrBlank()) {
            throw AuthException("請選擇收件資料")
        }

        // The createOrder response is not status-checked; a blank idText is the only failure
        // signal.
        val orderId = checkoutApi.createOrder(
            CreateOrderRequest(
                ticketId = ticketId,
                seatCategoryId = inventory.idText,
                quantity = quantity.coerceAtLeast(1),
                eventTime = eventTime?.takeIf { it.isNotBlank() },
                deliveryMethod = deliveryMethod.takeIf { it.isNotEmpty() },
                addressId = if (requiresAddress) addressId else null,
                promotionCode = promotionCode?.trim()?.takeIf { it.isNotEmpty() }
            )
        ).idText.takeIf { it.isNotBlank() } ?: throw AuthException("創建訂單失敗")

        return try {
            startPay(orderId, payMethod, "result")
        } catch (error: Throwable) {
            // Best-effort cancel of the new order before rethrowing
            runCatching {
                checkoutApi.requestCancel(orderId, CancelOrderRequest("結帳發起支付失敗：${ApiErrorParser.fromThrowable(error)}"))
            }
            throw wrap(error)
        }
    }

    suspend fun capturePaypal(orderId: String, payPalOrderId: String) {
        checkoutApi.capturePaypal(orderId, CapturePaypalRequest(payPalOrderId)).assertSuccess("確認 PayPal 支付失敗")
    }

    /**
     * Unlike createOrderAndPay, this does not cancel the order when starting payment fails; it
     * only normalizes the error.
     */
    suspend fun startExistingOrderPay(orderId: String, payMethod: String, returnTarget: String = "result"): PayLaunchPayload {
        return try {
            startPay(orderId, payMethod, returnTarget)
        } catch (error: Throwable) {
            throw wrap(error)
        }
    }

    /**
     * Cancel failures are ignored, so the caller gets no sign that the cancel failed.
     */
    suspend fun cancelUnpaidOrder(orderId: String, reason: String) {
        runCatching {
            checkoutApi.requestCancel(orderId, CancelOrderRequest(reason))
        }
    }

    /**
     * Only "WECHAT_SUNRATE" uses the Sunrate check; every other method, PAYPAL included, goes to
     * the Antom check.
     */
    suspend fun checkPayResult(orderId: String, payMethod: String): PayCheckDto {
        val envelope = if (payMethod == "WECHAT_SUNRATE") {
            checkoutApi.checkSunrateOrder(CheckOrderPayRequest(orderId))
        } else {
            checkoutApi.checkAntomOrder(CheckOrderPayRequest(orderId))
        }
        envelope.assertSuccess("確認支付結果失敗")
        // A success envelope with null data becomes a PayCheckDto built from false and the
        // envelope message.
        return envelope.data ?: PayCheckDto(false, envelope.message)
    }

    /**
     * "WECHAT_SUNRATE" goes to Sunrate with "H5", "PAYPAL" goes to PayPal, and any other string is
     * passed as the Antom payment method with "APP" and "ANDROID".
     */
    private suspend fun startPay(orderId: String, payMethod: String, returnTarget: String): PayLaunchPayload {
        val returnUrl = appReturnUrl(orderId, payMethod, returnTarget)
        val response = when (payMethod) {
            "WECHAT_SUNRATE" -> checkoutApi.createSunratePay(orderId, SunratePayRequest("H5", returnUrl))
            "PAYPAL" -> checkoutApi.createPaypalPay(orderId, PaypalPayRequest(returnUrl))
            else -> checkoutApi.createAntomPay(orderId, AntomPayRequest(payMethod, "APP", "ANDROID", returnUrl))
        }
        val payData = response.assertSuccess("創建支付訂單失敗").data
        val paymentUrl = payData?.resolvedUrl.orEmpty()
        // A blank payment URL is an error, but an empty scheme URL is allowed in the payload.
        if (paymentUrl.isBlank()) {
            throw AuthException("未取得支付鏈接，請稍後在訂單詳情重試")
        }
        return PayLaunchPayload(
            orderId = orderId,
            payMethod = payMethod,
            payUrl = paymentUrl,
            schemeUrl = payData?.resolvedSchemeUrl.orEmpty()
        )
    }

    /**
     * Only the order id is URL-encoded, so "a b" becomes "a%20b". The target is trimmed and falls
     * back to "result" when blank, but it is not encoded.
     */
    private fun appReturnUrl(orderId: String, payMethod: String, returnTarget: String): String {
        val encodedOrderId = Uri.encode(orderId)
        val target = returnTarget.trim().ifBlank { "result" }
        // Alipay methods return through the app's custom scheme; all other methods return through
        // an https page.
        return when (payMethod) {
            "ALIPAY_CN", "ALIPAY_HK" -> "syromex://pay/return?orderId=$encodedOrderId&target=$target"
            else -> "https://shop.merchant.example/buyer/order-pay-return?orderId=$encodedOrderId&from=app&target=$target"
        }
    }

    /**
     * VIP membership tickets never count as VIP. Otherwise a 2xx status with non-null data is
     * required, and any thrown error counts as not VIP.
     */
    private suspend fun loadIsVip(ticketId: String?): Boolean {
        if (BuyerDeliveryMethod.isVipMembershipTicket(ticketId)) return false
        return runCatching {
            val envelope = checkoutApi.myMembership()
            envelope.statusCode in 200..299 && envelope.data != null
        }.getOrDefault(false)
    }

    /**
     * A non-2xx status uses the server message, or the fallback when that message is blank. For
     * example, 500 with an empty message throws AuthException(fallback). A 401, or a message that
     * ApiErrorParser reads as session-expired, throws SessionExpiredException instead.
     */
    private fun <T> ApiEnvelope<T>.assertSuccess(fallback: String): ApiEnvelope<T> {
        if (statusCode !in 200..299) {
            val text = message?.takeIf { it.isNotBlank() } ?: fallback
            if (statusCode == 401 || ApiErrorParser.isSessionExpired(AuthException(text))) {
                throw SessionExpiredException(text)
            }
            throw AuthException(text)
        }
        return this
    }

    /**
     * SessionExpiredException passes through unchanged. An AuthException is upgraded only when it
     * reads as session-expired, and any other throwable becomes one of the two types, using the
     * text from ApiErrorParser.fromThrowable.
     */
    private fun wrap(error: Throwable): Throwable = when (error) {
        is SessionExpiredException -> error
        is AuthException -> if (ApiErrorParser.isSessionExpired(error)) {
            SessionExpiredException(error.message ?: "登入已過期，請重新登入後再付款")
        } else {
            error
        }
        else -> if (ApiErrorParser.isSessionExpired(error)) {
            SessionExpiredException(ApiErrorParser.fromThrowable(error))
        } else {
            AuthException(ApiErrorParser.fromThrowable(error))
        }
    }
}
