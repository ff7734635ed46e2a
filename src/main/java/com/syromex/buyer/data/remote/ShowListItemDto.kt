/*
 * Holds one show-list entry with loosely typed fields and converts it into a SiteConcertDto.
 * Fields that may arrive as different JSON types, such as id and is_popular, are typed Any?, and
 * popular turns the flag into a plain boolean.
 */
package com.syromex.buyer.data.remote

/**
 * Item returned by show/api/list.php.
 */
data class ShowListItemDto(
    val id: Any? = null,
    val title: String? = null,
    val name: String? = null,
    val concert_name: String? = null,
    val venue: String? = null,
    val location: String? = null,
    val begin_time: String? = null,
    val end_time: String? = null,
    val date_badge: String? = null,
    val is_popular: Any? = null,
    val cover_url: String? = null,
    val detail_url: String? = null,
    val region_code: String? = null
) {
    fun toConcert(): SiteConcertDto {
        // Keeps only the bare page slug, so "/event/abc.html" becomes "event/abc"; a null
        // detail_url gives "".
        val urlPart = detail_url.orEmpty().trim().removePrefix("/").removeSuffix(".html")
        // For example, "/uploads/a.jpg" becomes "a.jpg", and a blank cover later turns into null.
        val cover = cover_url.orEmpty().trim().removePrefix("/").removePrefix("uploads/")
        // A blank concert_name falls back to title, which may itself be null.
        val concertName = concert_name?.takeIf { it.isNotBlank() } ?: title
        // Arguments are positional, and begin_time and end_time are each passed twice.
        return SiteConcertDto(
            id,
            name,
            concertName,
            urlPart,
            cover.takeIf { it.isNotEmpty() },
            venue,
            location,
            begin_time,
            end_time,
            begin_time,
            end_time
        )
    }

    /** Accepts a boolean, a non-zero number, "1" or "true" (any case). */
    val popular: Boolean
        get() = when (is_popular) {
            is Boolean -> is_popular
            is Number -> is_popular.toInt() != 0
            is String -> is_popular == "1" || is_popular.equals("true", true)
            else -> false
        }
}
