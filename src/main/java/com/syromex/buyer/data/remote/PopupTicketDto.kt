/*
 * Ticket event data with loosely typed id and presale fields, plus getters that turn raw fields
 * into display text.
 */
package com.syromex.buyer.data.remote

data class PopupTicketDto(
    val id: Any? = null,
    val artist: String? = null,
    val title: String? = null,
    val venue: String? = null,
    val city: String? = null,
    val eventTime: String? = null,
    val coverImage: String? = null,
    val eventUrl: String? = null,
    val seatMapSvg: String? = null,
    val performanceContent: String? = null,
    val purchaseNotice: String? = null,
    val priceOptions: List<String>? = null,
    val isPresale: Any? = null,
) {
    /**
     * Numbers are cut to whole longs, so 42.0 becomes "42"; null becomes an empty string.
     */
    val idText: String
        get() = when (val raw = id) {
            is Number -> raw.toLong().toString()
            is String -> raw
            else -> raw?.toString().orEmpty()
        }

    /**
     * Uses the trimmed artist when the title is null or blank.
     */
    val displayTitle: String
        get() = title?.trim().orEmpty().ifBlank { artist?.trim().orEmpty() }

    /**
     * Blank parts are dropped, so a lone venue gets no separator.
     */
    val venueText: String
        get() = listOfNotNull(
            venue?.trim()?.takeIf { it.isNotEmpty() },
            city?.trim()?.takeIf { it.isNotEmpty() },
        ).joinToString(" · ")
}
