/*
 * Wraps the profile, auth and checkout endpoints behind suspend methods covering face-to-face
 * orders, the wallet and its ledger, recharges, withdrawals, bank cards, profile data and password
 * reset. Each method runs its calls inside runCatching, checks every response envelope with
 * assertSuccess, and unwraps data with an empty or default fallback. Any failure, whether a
 * rejected status or a thrown error, leaves as an AuthException through toAuthException;
 * withdrawalFeeHkd is the exception and returns 0.0 instead. SessionStore supplies the user id and
 * email for profile calls and receives the nickname after a successful update.
 */
package com.syromex.buyer.data.repository

import com.syromex.buyer.data.remote.ApiEnvelope
import com.syromex.buyer.data.remote.ApiErrorParser
import com.syromex.buyer.data.remote.AuthApi
import com.syromex.buyer.data.remote.AuthException
import com.syromex.buyer.data.remote.AuthUser
import com.syromex.buyer.data.remote.BuyerBankCardDto
import com.syromex.buyer.data.remote.BuyerWalletDto
import com.syromex.buyer.data.remote.BuyerWithdrawalDto
import com.syromex.buyer.data.remote.CheckoutApi
import com.syromex.buyer.data.remote.CreateBankCardRequest
import com.syromex.buyer.data.remote.CreateBuyerWithdrawalRequest
import com.syromex.buyer.data.remote.CreateWalletRechargeRequest
import com.syromex.buyer.data.remote.FaceToFaceOrderDto
import com.syromex.buyer.data.remote.ProfileApi
import com.syromex.buyer.data.remote.ResetPasswordRequest
import com.syromex.buyer.data.remote.SendEmailCodeRequest
import com.syromex.buyer.data.remote.UpdateUserRequest
import com.syromex.buyer.data.remote.WalletLedgerDto
import com.syromex.buyer.data.session.SessionStore

class ProfileRepository(
    private val profileApi: ProfileApi,
    private val authApi: AuthApi,
    private val checkoutApi: CheckoutApi,
    private val sessionStore: SessionStore,
) {
    suspend fun listFaceToFaceOrders(
        status: String?,
    ): List<FaceToFaceOrderDto> = runCatching {
        // A null status filter is sent as "all", so callers pass null to mean no filter.
        val response = profileApi.listFaceToFaceOrders(status ?: "all")
        assertSuccess(response, "載入面交訂單失敗")
        response.data?.orders.orEmpty()
    }.getOrElse { error -> throw error.toAuthException() }

    suspend fun confirmFaceToFaceReceipt(orderId: String) = runCatching {
        val response = checkoutApi.confirmBuyerPickup(orderId)
        assertSuccess(response, "確認收貨失敗")
    }.getOrElse { error -> throw error.toAuthException() }

    /**
     * The ledger request is made only after the wallet response passes assertSuccess, so a failed
     * wallet load never reaches the ledger endpoint.
     */
    suspend fun loadWallet(): Pair<BuyerWalletDto, List<WalletLedgerDto>> = runCatching {
        val walletResponse = profileApi.getWallet()
        assertSuccess(walletResponse, "載入錢包失敗")

        val ledgerResponse = profileApi.getWalletLedger()
        assertSuccess(ledgerResponse, "載入流水失敗")

        // Missing data does not fail the load: the wallet falls back to a default BuyerWalletDto
        // and the ledger to an empty list.
        val wallet = walletResponse.data ?: BuyerWalletDto()
        val ledger = ledgerResponse.data.orEmpty()
        wallet to ledger
    }.getOrElse { error -> throw error.toAuthException() }

    suspend fun createWalletRecharge(amount: Double, payChannel: String): String = runCatching {
        val response = profileApi.createWalletRecharge(
            CreateWalletRechargeRequest(
                amount = amount,
                payChannel = payChannel,
            ),
        )
        assertSuccess(response, "充值單建立失敗")
        val order = response.data?.order
        // An id that is missing or blank counts as failure, and the AuthException thrown here
        // passes through toAuthException with its message unchanged.
        val idText = order?.idText?.takeIf { it.isNotBlank() }
        idText ?: throw AuthException("充值單建立失敗，未取得支付訂單")
    }.getOrElse { error -> throw error.toAuthException() }

    /**
     * A missing fee field and any error, including network failure, both yield 0.0, so callers
     * cannot tell a zero fee from a failed lookup.
     */
    suspend fun withdrawalFeeHkd(): Double = runCatching {
        profileApi.platformFees().sellerWithdrawalFeeHkd ?: 0.0
    }.getOrElse { 0.0 }

    suspend fun listWithdrawals(): List<BuyerWithdrawalDto> = runCatching {
        val response = profileApi.listWithdrawals()
        assertSuccess(response, "載入提現記錄失敗")
        response.data?.data.orEmpty()
    }.getOrElse { error -> throw error.toAuthException() }

    suspend fun createWithdrawal(bankCardId: String, amount: Double) = runCatching {
        val response = profileApi.createWithdrawal(
            CreateBuyerWithdrawalRequest(
                bankCardId = bankCardId,
                amount = amount,
            ),
        )
        assertSuccess(response, "提現申請失敗")
    }.getOrElse { error -> throw error.toAuthException() }

    suspend fun listBankCards(): List<BuyerBankCardDto> = runCatching {
        val response = profileApi.listBankCards()
        assertSuccess(response, "載入銀行卡失敗")
        response.data.orEmpty()
    }.getOrElse { error -> throw error.toAuthException() }

    suspend fun saveBankCard(cardId: String?, request: CreateBankCardRequest) = runCatching {
        // A null or blank cardId creates a new card; any other value updates that card.
        val response = if (cardId.isNullOrBlank()) {
            profileApi.createBankCard(request)
        } else {
            profileApi.updateBankCard(cardId, request)
        }
        assertSuccess(response, "儲存銀行卡失敗")
    }.getOrElse { error -> throw error.toAuthException() }

    suspend fun deleteBankCard(cardId: String) = runCatching {
        val response = profileApi.deleteBankCard(cardId)
        assertSuccess(response, "刪除銀行卡失敗")
    }.getOrElse { error -> throw error.toAuthException() }

    suspend fun setDefaultBankCard(cardId: String) = runCatching {
        val response = profileApi.setDefaultBankCard(cardId)
        assertSuccess(response, "設置默認銀行卡失敗")
    }.getOrElse { error -> throw error.toAuthException() }

    suspend fun loadProfile(): AuthUser = runCatching {
        val userId = sessionStore.current.userId
        val email = sessionStore.current.email
        // Both the id and the email come from the current session and may be null.
        val response = authApi.searchUser(id = userId, email = email)
        assertSuccess(response, "載入個人資料失敗")
        response.data ?: throw AuthException("個人資料為空")
    }.getOrElse { error -> throw error.toAuthException() }

    suspend fun updateProfile(nickname: String, phoneCode: String, phoneNumber: String) = runCatching {
        val userId = sessionStore.current.userId?.trim().orEmpty()
        // Fails before any network call when no user is logged in.
        if (userId.isEmpty()) throw AuthException("請先登入")
        // Strips every non-digit, so "9123-4567" becomes "91234567".
        val normalizedPhone = phoneNumber.replace(Regex("\\D"), "")
        // A blank code defaults to "+852", and a "+" is added when it is missing, so " 86 "
        // becomes "+86".
        val normalizedCode = phoneCode.trim().ifBlank { "+852" }.let { if (it.startsWith("+")) it else "+$it" }
        // phone and full_phone carry the same joined value, such as "+86" plus "1380000" giving
        // "+861380000". Both are null when no digits remain, while country_code is always sent.
        val request = UpdateUserRequest(
            nickname = nickname.trim(),
            phone = if (normalizedPhone.isNotEmpty()) "$normalizedCode$normalizedPhone" else null,
            country_code = normalizedCode,
            full_phone = if (normalizedPhone.isNotEmpty()) "$normalizedCode$normalizedPhone" else null,
        )
        val response = authApi.updateUser(id = userId, body = request)
        assertSuccess(response, "儲存失敗")
        // Runs only after a successful save and prefers the server's nickname, falling back to the
        // trimmed input.
        sessionStore.updateNickname(
            response.data?.nickname ?: nickname.trim(),
        )
    }.getOrElse { error -> throw error.toAuthException() }

    suspend fun sendResetPasswordCode(email: String) = runCatching {
        val response = authApi.sendEmailCode(
            SendEmailCodeRequest(
                email = email.trim().lowercase(),
                purpose = "reset_password",
            ),
        )
        assertSuccess(response, "驗證碼發送失敗")
    }.getOrElse { error -> throw error.toAuthException() }

    suspend fun resetPassword(email: String, verificationCode: String, newPassword: String) = runCatching {
        val response = authApi.resetPassword(
            ResetPasswordRequest(
                email = email.trim().lowercase(),
                verificationCode = verificationCode.trim(),
                newPassword = newPassword,
            ),
        )
        assertSuccess(response, "密碼重置失敗")
    }.getOrElse { error -> throw error.toAuthException() }

    private fun <T> assertSuccess(response: ApiEnvelope<T>, fallback: String) {
        if (response.statusCode in 200..299) return
        // A zero status code is treated as success
        if (response.statusCode == 0) return
        // A null or blank server message falls back to the caller's text, so status 400 with an
        // empty message throws the fallback.
        throw AuthException(response.message?.ifBlank { null } ?: fallback)
    }

    private fun Throwable.toAuthException(): AuthException {
        // Existing AuthExceptions keep their message; any other error is converted to text by
        // ApiErrorParser.
        if (this is AuthException) return this
        return AuthException(ApiErrorParser.fromThrowable(this))
    }
}
