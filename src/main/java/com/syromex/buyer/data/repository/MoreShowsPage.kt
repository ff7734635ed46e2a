/*
 * Pairs one batch of concerts with whether another batch follows.
 */
package com.syromex.buyer.data.repository

import com.syromex.buyer.data.remote.SiteConcertDto

data class MoreShowsPage(
    val shows: List<SiteConcertDto>,
    val hasMore: Boolean,
)
