/*
 * Builds one display title from an artist name and a concert name, trimming both first.
 */
package com.syromex.buyer.data.remote

/**
 * 演唱會顯示標題：藝人名稱 + 演唱會名稱，以「 | 」連接；兩者相同或其一為空時只顯示一個。
 */
object ConcertTitle {
    fun combine(artistName: String?, concertName: String?): String {
        val artist = artistName?.trim().orEmpty()
        val concert = concertName?.trim().orEmpty()
        return when {
            // (" A ", "B") gives "A | B", while ("A", "A") or ("A", "") gives just "A".
            artist.isNotEmpty() && concert.isNotEmpty() && artist != concert -> "$artist | $concert"
            concert.isNotEmpty() -> concert
            else -> artist
        }
    }
}
