/*
 * Holds the list of news items inside a list response's data field.
 */
package com.syromex.buyer.data.remote

data class PublicNewsListData(
  val list: List<PublicNewsDto>? = null,
)
