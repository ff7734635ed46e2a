/*
 * Scrapes optional image, chat and map fields out of a page's HTML. For each field, parse passes a
 * list of case-insensitive regexes to firstMatch and packs whatever was found into Extras, leaving
 * missing fields null.
 */
package com.syromex.buyer.data.remote

/**
 * 從頁面 HTML 擷取圖片路徑／WhatsApp／地圖欄位。
 * 圖片路徑為 `uploads/` 開頭的相對路徑。
 */
internal object ConcertPageHtml {

    data class Extras(
        val posterPath: String? = null,
        val backgroundPath: String? = null,
        val whatsappUrl: String? = null,
        val mapEmbedUrl: String? = null,
    )

    fun parse(html: String): Extras {
        val backgroundPath = firstMatch(
            html,
            """data-background="(uploads/[^"]*top_background[^"]*)"""",
            """page-title-area[^>]*data-background="(uploads/[^"]+)"""",
        )
        /**
         * The second pattern is a fallback: it takes the first uploads src within 400 characters
         * after the ms-event3-img marker.
         */
        val posterPath = firstMatch(
            html,
            """src="(uploads/[^"]*top_cover[^"]*)"""",
            """ms-event3-img[\s\S]{0,400}?src="(uploads/[^"]+)"""",
        )
        val whatsappUrl = firstMatch(
            html,
            """href="(https://chat\.whatsapp\.com/[^"]+)"""",
        )
        val mapsRaw = firstMatch(
            html,
            """src="(https://maps\.google\.com/maps[^"]+)"""",
            """src="(https://www\.google\.com/maps/embed[^"]+)"""",
        )
        /**
         * Embedded URLs arrive HTML-escaped, so &amp; is turned back into & before the URL is
         * stored.
         */
        val mapEmbedUrl = mapsRaw?.replace("&amp;", "&")

        return Extras(
            posterPath = posterPath,
            backgroundPath = backgroundPath,
            whatsappUrl = whatsappUrl,
            mapEmbedUrl = mapEmbedUrl,
        )
    }

    private fun firstMatch(html: String, vararg patterns: String): String? {
        for (p in patterns) {
            val m = Regex(p, RegexOption.IGNORE_CASE).find(html) ?: continue
            val value = m.groupValues.getOrNull(1)?.trim()
            // A match whose captured group is blank falls through to the next pattern rather than
            // ending the search.
            if (!value.isNullOrBlank()) return value
        }
        return null
    }
}
