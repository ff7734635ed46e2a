/*
 * Reply from the show list: a success flag, an optional total and the items.
 */
package com.syromex.buyer.data.remote

data class ShowListResponse(
    val success: Boolean = false,
    val total: Int? = null,
    val items: List<ShowListItemDto>? = null
)
