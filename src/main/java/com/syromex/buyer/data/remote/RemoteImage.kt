/*
 * Builds Coil image requests for remote URLs with hardware bitmaps turned off.
 */
package com.syromex.buyer.data.remote

import android.content.Context
import coil.request.ImageRequest

object RemoteImage {
    fun request(context: Context, url: String?, crossfade: Boolean = true): ImageRequest {
        return ImageRequest.Builder(context)
            .data(SiteConfig.displayImageUrl(url) ?: url)
            .crossfade(crossfade)
            .allowHardware(false)
            .build()
    }
}
