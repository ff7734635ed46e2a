/*
 * Builds a Retrofit client whose OkHttp stack rewrites the host from the session, then adds the
 * bearer token, then logs. Application interceptors run in the order they are added, so logging
 * sees the request after both earlier changes.
 */
package com.syromex.buyer.data.remote

import com.syromex.buyer.data.session.SessionStore
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    fun create(sessionStore: SessionStore): Retrofit {
        // Bodies and headers carry passwords and tokens, so only request lines are logged.
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        val okHttp = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .addInterceptor(HostSelectionInterceptor(sessionStore))
            .addInterceptor(AuthHeaderInterceptor(sessionStore))
            .addInterceptor(logging)
            .build()

        return Retrofit.Builder()
            .baseUrl(ApiConfig.DEFAULT_BASE_URL)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
