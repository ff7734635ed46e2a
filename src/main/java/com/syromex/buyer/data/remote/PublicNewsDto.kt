/*
 * Holds the summary fields of one news item, which lists and related-article entries both use.
 */
package com.syromex.buyer.data.remote

data class PublicNewsDto(
  val id: Any? = null,
  val slug: String? = null,
  val title: String? = null,
  val summary: String? = null,
  val coverImageUrl: String? = null,
  val publishedAt: String? = null,
)
