/*
 * Declares the site's endpoints for Retrofit, each as a suspend function. Most share p/ajax.php
 * and differ only in the action query value, with tbn_locale defaulting to zh-Hant. The JSON
 * replies are parsed into response types by the converter that SiteClient adds, and getHtml
 * returns the raw body instead.
 */
package com.syromex.buyer.data.remote

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface SiteApi {

    @GET("p/ajax.php")
    suspend fun getHotEvents(
        @Query("action") action: String = "get_hot_events",
        @Query("offset") offset: Int = 0,
        @Query("tbn_locale") locale: String = "zh-Hant"
    ): SiteConcertsResponse

    @GET("p/ajax.php")
    suspend fun getSearchData(
        @Query("action") action: String = "get_search_data",
        @Query("tbn_locale") locale: String = "zh-Hant"
    ): SiteConcertsResponse

    /**
     * Pages by offset, with a default page size of 5.
     */
    @GET("p/ajax.php")
    suspend fun getMoreEvents(
        @Query("action") action: String = "get_more_events",
        @Query("limit") limit: Int = 5,
        @Query("offset") offset: Int = 0,
        @Query("tbn_locale") locale: String = "zh-Hant"
    ): SiteConcertsResponse

    /**
     * keyword has no default, so every call must supply one.
     */
    @GET("p/ajax.php")
    suspend fun searchConcerts(
        @Query("action") action: String = "search",
        @Query("keyword") keyword: String,
        @Query("tbn_locale") locale: String = "zh-Hant"
    ): SiteConcertsResponse

    /**
     * Retrofit leaves out query parameters whose value is null, so only the filters given are
     * sent, and date is "all" unless overridden.
     */
    @GET("show/api/list.php")
    suspend fun getShowList(
        @Query("regions") regions: String? = null,
        @Query("date") date: String? = "all",
        @Query("categories") categories: String? = null,
        @Query("q") keyword: String? = null,
        @Query("tbn_locale") locale: String = "zh-Hant"
    ): ShowListResponse

    @GET("p/ajax.php")
    suspend fun getHomepageBanner(
        @Query("action") action: String = "get_homepage_banner",
        @Query("tbn_locale") locale: String = "zh-Hant"
    ): SiteBannerResponse

    /**
     * Both id and pageUrl are optional, and a null one is dropped from the query.
     */
    @GET("p/ajax.php")
    suspend fun getConcertPage(
        @Query("action") action: String = "get_concert_page_i18n",
        @Query("tbn_locale") locale: String = "zh-Hant",
        @Query("id") id: String? = null,
        @Query("page_url") pageUrl: String? = null
    ): ConcertDetailResponse

    @GET
    suspend fun getHtml(@Url url: String): ResponseBody
}
