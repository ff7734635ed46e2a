/*
 * Venue display model whose web URLs are built from slug on every access.
 */
package com.syromex.buyer.data.remote

data class VenueItem(
    val slug: String,
    val name: String,
    val location: String,
    val capacity: String,
    val hot: Boolean = false,
) {
    /**
     * For slug "tides" this gives …/uploads/venues/tides-mini.webp.
     */
    val imageUrl: String get() = "https://www.event-portal.example/uploads/venues/$slug-mini.webp"
    val detailUrl: String get() = "https://www.event-portal.example/venues/$slug/"
}
