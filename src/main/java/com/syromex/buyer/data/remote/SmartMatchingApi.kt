/*
 * Declares Retrofit suspend endpoints under smart-matching/, split into public ticket lookups and
 * buyer wallet and demand calls, each wrapped in ApiEnvelope. A demand id goes into the path of
 * the detail, cancel and balance-payment calls.
 */
package com.syromex.buyer.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SmartMatchingApi {

    @GET("smart-matching/public/tickets")
    suspend fun listPublicTickets(): ApiEnvelope<List<MatchTicketDto>>

    /**
     * A null eventTime leaves the query parameter off, so only ticketId is sent.
     */
    @GET("smart-matching/public/tickets/{ticketId}/options")
    suspend fun getTicketOptions(
        @Path("ticketId") ticketId: String,
        @Query("eventTime") eventTime: String? = null,
    ): ApiEnvelope<MatchTicketOptionsDto>

    @GET("smart-matching/buyer/wallet")
    suspend fun getWallet(): ApiEnvelope<BuyerWalletDto>

    @GET("smart-matching/buyer/demands")
    suspend fun listDemands(): ApiEnvelope<List<SmDemandDto>>

    @GET("smart-matching/buyer/demands/{id}")
    suspend fun getDemand(@Path("id") demandId: String): ApiEnvelope<SmDemandDetailDto>

    @POST("smart-matching/buyer/demands")
    suspend fun createDemand(@Body body: CreateSmDemandRequest): ApiEnvelope<SmCreateDemandResultDto>

    /**
     * The envelope's payload is untyped, so callers get no typed result back.
     */
    @POST("smart-matching/buyer/demands/{id}/cancel")
    suspend fun cancelDemand(@Path("id") demandId: String): ApiEnvelope<Any?>

    /**
     * The body defaults to a default-constructed PaySmBalanceRequest, so callers can pay with just
     * the demand id.
     */
    @POST("smart-matching/buyer/demands/{id}/pay-balance")
    suspend fun payBalance(
        @Path("id") demandId: String,
        @Body body: PaySmBalanceRequest = PaySmBalanceRequest(),
    ): ApiEnvelope<Any?>
}
