/*
 * Bundles the page URL, concert id, optional cover and title that open a show.
 */
package com.syromex.buyer.ui.show

data class ShowNavArgs(
    val pageUrl: String,
    val concertId: String,
    val coverFile: String?,
    val title: String,
)
