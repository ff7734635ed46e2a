package com.syromex.buyer.data.repository

/** 新闻条目。 */
data class ShowNewsItem(
    val idOrSlug: String,
    val title: String,
    val summary: String,
    val coverUrl: String?,
    val publishedAt: String = "",
)
