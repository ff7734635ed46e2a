/*
 * Fetches buyer orders, logistics and resale or pickup actions through CheckoutApi and turns every
 * failure into one of two exception types. Each call runs inside a try/catch that sends any
 * Throwable through wrap, so callers see either SessionExpiredException or AuthException. Envelope
 * responses are checked by assertSuccess first, and what it throws also passes through wrap.
 * Payment launch is handed to CheckoutRepository without this wrapping.
 */
package com.syromex.buyer.data.repository

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.syromex.buyer.data.remote.ApiErrorParser
import com.syromex.buyer.data.remote.AuthException
import com.syromex.buyer.data.remote.BuyerOrderDto
import com.syromex.buyer.data.remote.CheckoutApi
import com.syromex.buyer.data.remote.OrderLogisticsDto
import com.syromex.buyer.data.remote.SessionExpiredException
import com.syromex.buyer.data.remote.StartResaleRequest
import java.lang.reflect.Type

class OrdersRepository(
    private val checkoutApi: CheckoutApi,
    private val checkoutRepository: CheckoutRepository,
) {
    private val gson = Gson()
    /**
     * The TypeToken keeps the generic element type that erasure would drop, so Gson builds
     * BuyerOrderDto items rather than maps.
     */
    private val orderListType: Type = object : TypeToken<List<BuyerOrderDto>>() {}.type

    suspend fun listOrders(): List<BuyerOrderDto> = try {
        val raw = checkoutApi.listBuyerOrders()
        parseOrderList(raw)
    } catch (e: Throwable) {
        throw wrap(e)
    }

    suspend fun getOrder(orderId: String): BuyerOrderDto = try {
        val envelope = checkoutApi.getBuyerOrder(orderId)
        assertSuccess(envelope.statusCode, envelope.message, "獲取訂單失敗")
        // A success status with no data is still reported as an AuthException instead of returning
        // null.
        envelope.data ?: throw AuthException("訂單不存在")
    } catch (e: Throwable) {
        throw wrap(e)
    }

    suspend fun getLogistics(orderId: String): OrderLogisticsDto = try {
        val envelope = checkoutApi.getOrderLogistics(orderId)
        assertSuccess(envelope.statusCode, envelope.message, "獲取快遞信息失敗")
        // Missing logistics data is not an error; it yields a default object with a false flag and
        // placeholder text.
        envelope.data ?: OrderLogisticsDto(
            false,
            "尚未填寫物流信息",
        )
    } catch (e: Throwable) {
        throw wrap(e)
    }

    /** 返回 next（為空時為 listed）。 */
    suspend fun startResale(orderId: String, askPrice: Double): String = try {
        // Both a null next and a blank one such as "  " become "listed" after trim and ifBlank.
        checkoutApi.startResale(orderId, StartResaleRequest(askPrice)).next?.trim().orEmpty().ifBlank { "listed" }
    } catch (e: Throwable) {
        throw wrap(e)
    }

    suspend fun confirmPickup(orderId: String) = try {
        val envelope = checkoutApi.confirmBuyerPickup(orderId)
        assertSuccess(envelope.statusCode, envelope.message, "確認收票失敗")
    } catch (e: Throwable) {
        throw wrap(e)
    }

    /**
     * Exceptions from CheckoutRepository propagate unchanged because this call is not wrapped.
     */
    suspend fun startPay(orderId: String, payMethod: String): PayLaunchPayload =
        checkoutRepository.startExistingOrderPay(orderId, payMethod)

    /**
     * Accepts a bare array or an object whose "data" field is an array; any other shape, or a null
     * from Gson, gives an empty list.
     */
    private fun parseOrderList(raw: JsonElement): List<BuyerOrderDto> {
        if (raw.isJsonArray) {
            return gson.fromJson<List<BuyerOrderDto>>(raw, orderListType) ?: emptyList()
        }
        if (raw.isJsonObject) {
            val data = raw.asJsonObject["data"]
            if (data != null && data.isJsonArray) {
                return gson.fromJson<List<BuyerOrderDto>>(data, orderListType) ?: emptyList()
            }
        }
        return emptyList()
    }

    private fun assertSuccess(statusCode: Int, message: String?, fallback: String) {
        if (statusCode in 200..299) return
        val text = message?.takeUnless { it.isBlank() } ?: fallback
        // A 500 status with a blank message throws AuthException with the fallback text, while a
        // 401 always means session expiry.
        if (statusCode == 401 || ApiErrorParser.isSessionExpired(AuthException(text))) {
            throw SessionExpiredException(text)
        }
        throw AuthException(text)
    }

    private fun wrap(error: Throwable): Throwable {
        // Already-expired errors return first so they are not wrapped again.
        if (error is SessionExpiredException) return error
        if (error is AuthException && ApiErrorParser.isSessionExpired(error)) {
            return SessionExpiredException(error.message ?: "登入已過期，請重新登入")
        }
        if (ApiErrorParser.isSessionExpired(error)) {
            return SessionExpiredException(ApiErrorParser.fromThrowable(error))
        }
        return if (error is AuthException) error else AuthException(ApiErrorParser.fromThrowable(error))
    }
}
