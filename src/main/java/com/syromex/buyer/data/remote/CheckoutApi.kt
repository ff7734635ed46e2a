/*
 * Declares the Retrofit suspend calls a buyer client makes for orders, gateway payments, saved
 * addresses and membership. Most calls wrap their payload in ApiEnvelope, but createOrder,
 * listBuyerOrders and startResale return other shapes, and callers must handle those differently.
 * Calls scoped to one order put the order id in the path. The two payment status checks carry
 * their identifier in a request body instead.
 */
package com.syromex.buyer.data.remote

import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Checkout, order, payment, address and membership endpoints.
 */
interface CheckoutApi {

    // ── Orders ──────────────────────────────────────────────────────────
    @POST("orders")
    suspend fun createOrder(@Body body: CreateOrderRequest): CreatedOrderDto

    /**
     * Unlike the other reads, the order list comes back as raw JSON, so callers must work out its
     * shape themselves.
     */
    @GET("orders")
    suspend fun listBuyerOrders(): JsonElement

    @GET("orders/{orderId}")
    suspend fun getBuyerOrder(@Path("orderId") orderId: String): ApiEnvelope<BuyerOrderDto>

    @GET("orders/{orderId}/logistics")
    suspend fun getOrderLogistics(@Path("orderId") orderId: String): ApiEnvelope<OrderLogisticsDto>

    /**
     * The envelope payload is typed Any, so callers can rely only on the envelope's own fields,
     * not on a typed result.
     */
    @POST("orders/{orderId}/request-cancel")
    suspend fun requestCancel(
        @Path("orderId") orderId: String,
        @Body body: CancelOrderRequest,
    ): ApiEnvelope<Any>

    /** Buyer confirms that the order has been picked up. */
    @PUT("orders/buyer-confirm-complete/{orderId}")
    suspend fun confirmBuyerPickup(@Path("orderId") orderId: String): ApiEnvelope<Any>

    /**
     * Returns StartResaleResult directly rather than inside an ApiEnvelope.
     */
    @POST("orders/{orderId}/resale")
    suspend fun startResale(
        @Path("orderId") orderId: String,
        @Body body: StartResaleRequest,
    ): StartResaleResult

    // ── Payments ────────────────────────────────────────────────────────
    @POST("pay/sunrate/{orderId}")
    suspend fun createSunratePay(
        @Path("orderId") orderId: String,
        @Body body: SunratePayRequest,
    ): ApiEnvelope<PayLinkDto>

    @POST("pay/paypal/{orderId}")
    suspend fun createPaypalPay(
        @Path("orderId") orderId: String,
        @Body body: PaypalPayRequest,
    ): ApiEnvelope<PayLinkDto>

    /**
     * Posted separately from createPaypalPay, to a capture path keyed by an order id in the same
     * way.
     */
    @POST("pay/paypal/capture/{orderId}")
    suspend fun capturePaypal(
        @Path("orderId") orderId: String,
        @Body body: CapturePaypalRequest,
    ): ApiEnvelope<Any>

    @POST("pay/antom/{orderId}")
    suspend fun createAntomPay(
        @Path("orderId") orderId: String,
        @Body body: AntomPayRequest,
    ): ApiEnvelope<PayLinkDto>

    /**
     * Identifies the order through the request body, not the path, and the same request type also
     * serves the Antom check below.
     */
    @POST("pay/sunrate/order/check")
    suspend fun checkSunrateOrder(@Body body: CheckOrderPayRequest): ApiEnvelope<PayCheckDto>

    @POST("pay/antom/order/check")
    suspend fun checkAntomOrder(@Body body: CheckOrderPayRequest): ApiEnvelope<PayCheckDto>

    // ── Buyer addresses ─────────────────────────────────────────────────
    @GET("buyer/addresses")
    suspend fun listAddresses(): ApiEnvelope<List<BuyerAddressDto>>

    @POST("buyer/addresses")
    suspend fun createAddress(@Body body: CreateAddressRequest): ApiEnvelope<BuyerAddressDto>

    @PUT("buyer/addresses/{id}")
    suspend fun updateAddress(
        @Path("id") id: String,
        @Body body: UpdateAddressRequest,
    ): ApiEnvelope<BuyerAddressDto>

    @DELETE("buyer/addresses/{id}")
    suspend fun deleteAddress(@Path("id") id: String): ApiEnvelope<Any>

    /**
     * Takes only the address id in the path, with no request body, and answers with an enveloped
     * BuyerAddressDto.
     */
    @PUT("buyer/addresses/{id}/default")
    suspend fun setDefaultAddress(@Path("id") id: String): ApiEnvelope<BuyerAddressDto>

    @GET("buyer/memberships/my")
    suspend fun myMembership(): ApiEnvelope<BuyerMembershipDto>
}
