/*
 * Retrofit declarations for the account endpoints: email code, registration, login, password
 * reset, user lookup, profile update and account closure. Every call suspends and returns its
 * payload wrapped in ApiEnvelope.
 */
package com.syromex.buyer.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface AuthApi {
    @POST("users/send-email-code")
    suspend fun sendEmailCode(@Body body: SendEmailCodeRequest): ApiEnvelope<Any>

    @POST("users/register")
    suspend fun register(@Body body: RegisterRequest): ApiEnvelope<RegisterData>

    @POST("users/login")
    suspend fun login(@Body body: LoginRequest): ApiEnvelope<LoginData>

    @POST("users/reset-password")
    suspend fun resetPassword(@Body body: ResetPasswordRequest): ApiEnvelope<Any>

    /**
     * Retrofit omits null query parameters, so callers can search by id, by email or by both.
     */
    @GET("users/search")
    suspend fun searchUser(
        @Query("id") id: String? = null,
        @Query("email") email: String? = null,
    ): ApiEnvelope<AuthUser>

    @PUT("users/{id}")
    suspend fun updateUser(
        @Path("id") id: String,
        @Body body: UpdateUserRequest,
    ): ApiEnvelope<AuthUser>

    @POST("users/me/close-account")
    suspend fun closeAccount(
        @Body body: CloseAccountRequest,
    ): ApiEnvelope<Any>
}
