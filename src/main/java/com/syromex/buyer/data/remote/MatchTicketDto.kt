/*
 * Ticket data with derived id, title and venue text for display.
 */
package com.syromex.buyer.data.remote

data class MatchTicketDto(
    val id: Any? = null,
    val title: String? = null,
    val artist: String? = null,
    val coverImage: String? = null,
    val venue: String? = null,
    val city: String? = null,
    val country: String? = null,
    val eventTime: String? = null,
) {
    val idText: String get() = AnyValues.idText(id)
    /**
     * A blank or null title falls back to the trimmed artist, which may itself be empty.
     */
    val displayTitle: String get() = title?.trim().orEmpty().ifBlank { artist?.trim().orEmpty() }
    /**
     * Blank parts drop out: venue "Hall" with a blank city yields "Hall".
     */
    val venueText: String get() = listOfNotNull(venue?.trim()?.takeIf { it.isNotEmpty() }, city?.trim()?.takeIf { it.isNotEmpty() }).joinToString(" · ")
}
