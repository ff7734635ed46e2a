/*
 * Holds one article's text fields, an optional cover URL, content blocks and related items.
 */
package com.syromex.buyer.data.repository

data class NewsArticle(
    val idOrSlug: String,
    val title: String,
    val summary: String,
    val coverUrl: String?,
    val publishedAt: String,
    val blocks: List<NewsContentBlock>,
    val related: List<ShowNewsItem>,
)
