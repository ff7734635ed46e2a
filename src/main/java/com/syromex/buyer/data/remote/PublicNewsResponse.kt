/*
 * Top-level news list reply carrying a status code, a message and the list payload.
 */
package com.syromex.buyer.data.remote

data class PublicNewsResponse(
  val statusCode: Int = 0,
  val message: String? = null,
  val data: PublicNewsListData? = null,
)
