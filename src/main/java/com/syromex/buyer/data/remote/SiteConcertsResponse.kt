/*
 * Wraps one page of concerts from the site, with a success flag and optional paging counts.
 */
package com.syromex.buyer.data.remote

data class SiteConcertsResponse(
    val success: Boolean = false,
    val concerts: List<SiteConcertDto>? = null,
    val total: Int? = null,
    val count: Int? = null,
    val has_more: Boolean? = null,
)
