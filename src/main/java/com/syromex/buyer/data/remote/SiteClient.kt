/*
 * Builds a SiteApi on OkHttp and Retrofit, with fixed timeouts, basic logging and Gson parsing.
 */
package com.syromex.buyer.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client for the site API.
 */
object SiteClient {
    /**
     * Relative endpoint paths such as p/ajax.php resolve against this URL, which needs the
     * trailing slash.
     */
    private const val BASE_URL = "https://www.eventsite.example/"

    /**
     * Each call creates a new OkHttpClient and API proxy, and nothing is cached here.
     */
    fun create(): SiteApi {
        val logging = HttpLoggingInterceptor().apply {
            // BASIC logs only the request and response lines, not headers or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        }
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .build()
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SiteApi::class.java)
    }
}
