/*
 * Holds one concert as the site's JSON gives it, every field nullable with a default, and derives
 * display text from it: the id as a string, a combined title, and a place.
 */
package com.syromex.buyer.data.remote

data class SiteConcertDto(
    val id: Any? = null,
    val name: String? = null,
    val concert_name: String? = null,
    val page_url: String? = null,
    val homepage_cover_image: String? = null,
    val venue: String? = null,
    val location: String? = null,
    val begin_time: String? = null,
    val end_time: String? = null,
    val begin_time_raw: String? = null,
    val end_time_raw: String? = null,
    val is_prebooking: Any? = null,
) {
    /**
     * A numeric id such as 42.0 becomes "42"; a null id gives an empty string.
     */
    val idText: String get() = when (val value = id) {
        is Number -> value.toLong().toString()
        is String -> value
        else -> value?.toString().orEmpty()
    }

    val displayName: String get() = ConcertTitle.combine(name, concert_name)

    val displayPlace: String get() {
        val venueName = venue?.trim().orEmpty()
        val locationName = location?.trim().orEmpty()
        return when {
            // Both values set and different are joined with no separator; equal values collapse to
            // the venue alone.
            venueName.isNotEmpty() && locationName.isNotEmpty() && venueName != locationName ->
                "$venueName$locationName"
            venueName.isNotEmpty() -> venueName
            else -> locationName
        }
    }
}
