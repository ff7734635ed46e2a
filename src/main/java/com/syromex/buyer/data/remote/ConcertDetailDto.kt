/*
 * Holds one concert's detail record from a remote source. Every property is nullable and defaults
 * to null, so a missing key leaves its property null. Nested sections stay as raw Gson JsonElement
 * trees.
 */
package com.syromex.buyer.data.remote

import com.google.gson.JsonElement

/**
 * Properties typed Any? take whatever value the JSON holds, so callers must check for a number, a
 * string or null before using them. Each JsonElement property may hold an array, an object or a
 * primitive, and callers must read that shape themselves.
 */
data class ConcertDetailDto(
    val id: Any? = null,
    val name: String? = null,
    val concert_name: String? = null,
    val concert_introduction: String? = null,
    val celebrity_profile: String? = null,

    val venue: String? = null,
    val location: String? = null,
    val general_title: String? = null,
    val all_prices: String? = null,
    val concert_notice: String? = null,

    val qa_data: JsonElement? = null,
    val news_data: JsonElement? = null,
    val song_list: JsonElement? = null,
    val history_data: JsonElement? = null,
    val sessions: JsonElement? = null,
    val right_links: JsonElement? = null,
    val bottom_links: JsonElement? = null,

    val page_url: String? = null,
    val begin_time: String? = null,
    val end_time: String? = null,
    val homepage_cover_image: String? = null,
    val top_cover: String? = null,
    val top_background: String? = null,
    val tip_cover: String? = null,
    val concert_map: String? = null,
    val celebrity_profile_image: String? = null,
    val ticket_button_link: String? = null,
    val whatsapplink: String? = null,
    val is_prebooking: Any? = null,

    val venue_source_name: String? = null,
    val venue_full_name: String? = null,
    val venue_address: String? = null,
    val venue_lat: Any? = null,
    val venue_lng: Any? = null,
    val venue_place_id: String? = null,
    val venue_id: Any? = null,

    val transport_data: JsonElement? = null
)
