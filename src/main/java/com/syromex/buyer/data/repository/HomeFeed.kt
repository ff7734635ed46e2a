/*
 * Bundles a banner URL, two concert lists and a flag for whether more shows remain.
 */
package com.syromex.buyer.data.repository

import com.syromex.buyer.data.remote.SiteConcertDto

data class HomeFeed(
    val bannerUrl: String,
    val hotEvents: List<SiteConcertDto>,
    val moreShows: List<SiteConcertDto>,
    val hasMoreShows: Boolean,
)
