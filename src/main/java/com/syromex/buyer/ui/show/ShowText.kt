/*
 * Stateless helpers that turn show HTML into plain text or image URLs, and loose date strings into
 * display text. Every date helper goes through parseDateTime and falls back to an empty or trimmed
 * raw string when parsing fails.
 */
package com.syromex.buyer.ui.show

import android.text.Html
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object ShowText {
    /**
     * Captures only quoted src values of img tags, in any letter case; unquoted src attributes are
     * not matched.
     */
    private val IMG_SRC_REGEX = Regex("""<img[^>]+src\s*=\s*['"]([^'"]+)['"]""", RegexOption.IGNORE_CASE)

    fun htmlToPlain(html: String?): String {
        val raw = html?.trim().orEmpty()
        if (raw.isEmpty()) return ""
        // Non-breaking spaces from &nbsp; become plain spaces so trim can remove them.
        return Html.fromHtml(raw, Html.FROM_HTML_MODE_COMPACT).toString().replace('\u00a0', ' ').trim()
    }

    fun htmlImageUrls(html: String?): List<String> {
        val raw = html?.trim().orEmpty()
        if (raw.isEmpty()) return emptyList()
        return IMG_SRC_REGEX.findAll(raw)
            .map { it.groupValues[1].trim() }
            .filter { it.isNotBlank() }
            .toList()
    }

    fun parseDateTime(raw: String?): LocalDateTime? {
        var value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        // Normalise ISO-like input: drop the 'T' separator, a trailing zone offset and fractional seconds
        value = value.replace('T', ' ')
        // The offset is removed before the fraction because both patterns are anchored at the end.
        // For example, ":00.5+08:00" loses "+08:00" first and then ".5".
        value = value.replace(Regex("""[+-]\d{2}:?\d{2}$"""), "")
        value = value.replace(Regex("""\.\d+$"""), "").trim()
        for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")) {
            try {
                return LocalDateTime.parse(value, DateTimeFormatter.ofPattern(pattern))
            } catch (_: Exception) {
            }
        }
        return try {
            // Date-only fallback reads the first ten characters as an ISO date and gives midnight.
            LocalDate.parse(value.take(10)).atStartOfDay()
        } catch (_: Exception) {
            null
        }
    }

    fun formatDate(raw: String?): String =
        parseDateTime(raw)?.toLocalDate()?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            ?: raw?.trim().orEmpty()

    fun weekdayZh(raw: String?): String {
        val dt = parseDateTime(raw) ?: return ""
        // java.time numbers Monday as 1 through Sunday as 7, so else covers Sunday.
        return when (dt.toLocalDate().dayOfWeek.value) {
            1 -> "週一"
            2 -> "週二"
            3 -> "週三"
            4 -> "週四"
            5 -> "週五"
            6 -> "週六"
            else -> "週日"
        }
    }

    fun formatLongDate(raw: String?): String {
        val dt = parseDateTime(raw) ?: return raw?.trim().orEmpty()
        val date = dt.toLocalDate().format(DateTimeFormatter.ofPattern("yyyy年M月d日"))
        val week = weekdayZh(raw)
        return if (week.isNotEmpty()) "$date（$week）" else date
    }

    fun formatTime(raw: String?): String =
        parseDateTime(raw)?.format(DateTimeFormatter.ofPattern("HH:mm")).orEmpty()

    fun clockOrFallback(raw: String?, fallbackRaw: String?): String {
        val clock = formatTime(raw)
        // Midnight counts as no time, since date-only input parses to 00:00. If the fallback is
        // also blank or midnight, the original clock is returned.
        if (clock.isBlank() || clock == "00:00") {
            val fallback = formatTime(fallbackRaw)
            if (fallback.isNotBlank() && fallback != "00:00") return fallback
        }
        return clock
    }
}
