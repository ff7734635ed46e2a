/*
 * One block of a news article's content; every field is nullable.
 */
package com.syromex.buyer.data.remote

data class NewsContentBlockDto(
    val id: String? = null,
    val type: String? = null,
    val text: String? = null,
    val url: String? = null,
    val caption: String? = null
)
