/*
 * Declares the Retrofit suspend endpoints for a buyer's profile money screens: wallet balance and
 * ledger, wallet recharge, platform fee settings, bank cards, withdrawals and face-to-face orders.
 * The paths have no leading slash, so Retrofit resolves them against the client's base URL. Every
 * call except platformFees returns an ApiEnvelope wrapper around its DTO, while platformFees
 * returns a PlatformFeeSnapshot directly. Each method must be called from a coroutine.
 */
package com.syromex.buyer.data.remote

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ProfileApi {
  @GET("smart-matching/buyer/wallet")
  suspend fun getWallet(): ApiEnvelope<BuyerWalletDto>

  @GET("smart-matching/buyer/wallet/ledger")
  suspend fun getWalletLedger(): ApiEnvelope<List<WalletLedgerDto>>

  @POST("smart-matching/buyer/wallet/recharge")
  suspend fun createWalletRecharge(@Body body: CreateWalletRechargeRequest): ApiEnvelope<WalletRechargeResponse>

  @GET("platform-fee-settings")
  suspend fun platformFees(): PlatformFeeSnapshot

  @GET("buyer/bank-cards")
  suspend fun listBankCards(): ApiEnvelope<List<BuyerBankCardDto>>

  @POST("buyer/bank-cards")
  suspend fun createBankCard(@Body body: CreateBankCardRequest): ApiEnvelope<BuyerBankCardDto>

  /**
   * Editing sends the same CreateBankCardRequest shape that creation uses, and the id in the path
   * picks which card changes.
   */
  @PUT("buyer/bank-cards/{id}")
  suspend fun updateBankCard(
    @Path("id") id: String,
    @Body body: CreateBankCardRequest,
  ): ApiEnvelope<BuyerBankCardDto>

  @PUT("buyer/bank-cards/{id}/default")
  suspend fun setDefaultBankCard(@Path("id") id: String): ApiEnvelope<BuyerBankCardDto>

  /**
   * The reply payload is typed Any, so callers cannot rely on a concrete result type.
   */
  @DELETE("buyer/bank-cards/{id}")
  suspend fun deleteBankCard(@Path("id") id: String): ApiEnvelope<Any>

  /**
   * If no arguments are given, the call asks for the first page of 8 withdrawals.
   */
  @GET("buyer/withdrawals")
  suspend fun listWithdrawals(
    @Query("page") page: Int = 1,
    @Query("pageSize") pageSize: Int = 8,
  ): ApiEnvelope<BuyerWithdrawalPage>

  @POST("buyer/withdrawals")
  suspend fun createWithdrawal(@Body body: CreateBuyerWithdrawalRequest): ApiEnvelope<Any>

  /**
   * If no arguments are given, the call requests the "all" status filter, page 1, with 50 orders
   * per page.
   */
  @GET("orders/face-to-face/buyer-orders")
  suspend fun listFaceToFaceOrders(
    @Query("status") status: String = "all",
    @Query("page") page: Int = 1,
    @Query("pageSize") pageSize: Int = 50,
  ): ApiEnvelope<FaceToFaceOrdersData>
}
