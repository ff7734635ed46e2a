/*
 * Holds one news article with its content blocks and related summaries, and every field is
 * nullable with a default of null.
 */
package com.syromex.buyer.data.remote

data class PublicNewsDetailDto(
  val id: Any? = null,
  val slug: String? = null,
  val title: String? = null,
  val summary: String? = null,
  val coverImageUrl: String? = null,
  val publishedAt: String? = null,
  val contentBlocks: List<NewsContentBlockDto>? = null,
  val related: List<PublicNewsDto>? = null,
)
