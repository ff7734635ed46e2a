package com.syromex.buyer.ui.home

import com.syromex.buyer.ui.show.ShowText
import java.time.format.DateTimeFormatter

/**
 * Date badge text for a show: "yyyy.MM.dd", or "yyyy.MM.dd - yyyy.MM.dd" when the end falls on
 * another day. The raw times are tried first, then the display times; text that parses as neither
 * is shown as given, and nothing at all gives "".
 */
object ShowDateFormatter {
    private val DATE = DateTimeFormatter.ofPattern("yyyy.MM.dd")

    fun formatRange(beginRaw: String?, endRaw: String?, begin: String?, end: String?): String {
        val start = formatDate(beginRaw, begin)
        val finish = formatDate(endRaw, end)
        return when {
            start.isBlank() -> finish
            finish.isBlank() || finish == start -> start
            else -> "$start - $finish"
        }
    }

    private fun formatDate(raw: String?, display: String?): String {
        val parsed = ShowText.parseDateTime(raw) ?: ShowText.parseDateTime(display)
        return parsed?.format(DATE) ?: display?.trim().orEmpty().ifBlank { raw?.trim().orEmpty() }
    }
}
