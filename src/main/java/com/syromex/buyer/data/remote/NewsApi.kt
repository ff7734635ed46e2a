/*
 * Declares the suspending Retrofit calls for public news: a paged list selected by page URL, and
 * one item fetched by id or slug.
 */
package com.syromex.buyer.data.remote

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface NewsApi {
    /**
     * Locale is sent both as a query parameter and as a header; each defaults to zh-Hant but is
     * set separately.
     */
    @GET("news/public")
    suspend fun getPublicNews(
        @Query("pageUrl") pageUrl: String,
        @Query("pageSize") pageSize: Int = 6,
        @Query("locale") locale: String = "zh-Hant",
        @Header("X-TBN-Locale") headerLocale: String = "zh-Hant"
    ): PublicNewsResponse

    @GET("news/public/{idOrSlug}")
    suspend fun getPublicNewsDetail(
        @Path("idOrSlug") idOrSlug: String,
        @Query("locale") locale: String = "zh-Hant",
        @Header("X-TBN-Locale") headerLocale: String = "zh-Hant"
    ): PublicNewsDetailResponse
}
