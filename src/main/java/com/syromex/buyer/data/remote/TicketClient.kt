/*
 * Builds a Retrofit implementation of TicketApi on an OkHttp client. The client has fixed connect,
 * read and write timeouts and logs each exchange at basic level, and Gson decodes the JSON bodies.
 */
package com.syromex.buyer.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object TicketClient {
    fun create(): TicketApi {
        // BASIC logs only the request and response lines, not headers or bodies.
        val log = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        val okClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(log)
            .build()

        return Retrofit.Builder()
            .baseUrl("https://buy.vendor.example/prod-api/")
            .client(okClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TicketApi::class.java)
    }
}
