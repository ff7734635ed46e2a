/*
 * Reply from the banner action: a success flag and an optional banner path.
 */
package com.syromex.buyer.data.remote

data class SiteBannerResponse(
    val success: Boolean = false,
    val banner_path: String? = null
)
