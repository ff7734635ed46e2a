package com.syromex.buyer.data.remote

/** A checkout pay method. */
data class CheckoutPayMethod(
    val value: String,
    val name: String,
    /** Icon path appended to the site base URL. */
    val iconPath: String,
) {
    /**
     * iconPath is appended with no separator, so it must start with "/".
     */
    val iconUrl: String get() = "https://shop.sample-vendor.example$iconPath"
}
