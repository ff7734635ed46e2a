/*
 * Declares public ticket endpoints that return bare DTOs, not ApiEnvelope. Every call sends the
 * locale twice, as the tbn_locale query and the X-TBN-Locale header, both defaulting to zh-Hant.
 * Callers who override one should pass the other too to keep them matching. Checkout pricing takes
 * isVip as a string that defaults to "false".
 */
package com.syromex.buyer.data.remote

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface TicketApi {

    /**
     * The _t default is evaluated on each call, so every request carries the current milliseconds
     * and successive calls normally differ in URL.
     */
    @GET("tickets/public/popup-catalog")
    suspend fun getPopupCatalog(
        @Query("_t") timestamp: Long = System.currentTimeMillis(),
        @Query("tbn_locale") locale: String = "zh-Hant",
        @Header("X-TBN-Locale") headerLocale: String = "zh-Hant",
    ): List<PopupTicketDto>

    /**
     * Retrofit URL-encodes the slug, so a slug containing '/' stays one path segment.
     */
    @GET("tickets/public/by-buyer-path/{slug}")
    suspend fun resolveByBuyerPath(
        @Path("slug") slug: String,
        @Query("tbn_locale") locale: String = "zh-Hant",
        @Header("X-TBN-Locale") headerLocale: String = "zh-Hant",
    ): BuyerPathResolveDto

    /**
     * A null eventTime drops that query, leaving only ticketId and the locale on the request.
     */
    @GET("tickets/public/{ticketId}/inventory")
    suspend fun getPublicInventory(
        @Path("ticketId") ticketId: String,
        @Query("eventTime") eventTime: String? = null,
        @Query("tbn_locale") locale: String = "zh-Hant",
        @Header("X-TBN-Locale") headerLocale: String = "zh-Hant",
    ): TicketInventoryPayload

    /** boolean 查詢參數以字串傳遞 */
    @GET("tickets/public/{ticketId}/checkout-pricing")
    suspend fun getCheckoutPricing(
        @Path("ticketId") ticketId: String,
        @Query("seatCategoryId") seatCategoryId: String,
        @Query("quantity") quantity: Int,
        @Query("deliveryMethod") deliveryMethod: String? = null,
        @Query("isVip") isVip: String? = "false",
        @Query("promotionCode") promotionCode: String? = null,
        @Query("tbn_locale") locale: String = "zh-Hant",
        @Header("X-TBN-Locale") headerLocale: String = "zh-Hant",
    ): CheckoutPricingDto
}
