/*
 * Formats ticket inventory records into display strings for seat area, zone, row, seat, ticket
 * type, issuance, remarks, money and seller rating, using a dash placeholder where a field is
 * empty. The object holds no state. Combined lines reuse the single-field helpers: rowSeatLine
 * builds on rowLabel and seatLabel, and consecutiveLabel on consecutiveCount. Seat text passes
 * through isRandomText and normalizeSeat, so different source spellings end in a common 座 form.
 */
package com.syromex.buyer.data.repository

import com.syromex.buyer.data.remote.TicketInventoryDto

/**
 * 票務顯示共用格式化。
 */
object TicketInventoryDisplay {

    fun ticketZoneLabel(item: TicketInventoryDto): String {
        val s = item.seatArea?.trim().orEmpty()
        return if (s.isBlank()) "—" else s
    }

    fun zoneLabel(item: TicketInventoryDto): String {
        val s = item.zone?.trim().orEmpty()
        return if (s.isBlank()) "—" else s
    }

    fun rowLabel(item: TicketInventoryDto): String {
        val s = item.rowInfo?.trim().orEmpty()
        if (s.isEmpty()) return "—"
        if (isRandomText(s)) return "隨機"
        // A trailing 排 becomes 行, so "12排" shows as "12行"; text already ending in 行 is left alone.
        if (!s.endsWith("行") && s.endsWith("排")) {
            return s.removeSuffix("排") + "行"
        }
        return s
    }

    fun seatLabel(item: TicketInventoryDto): String {
        val s = item.seatInfo?.trim().orEmpty()
        if (s.isEmpty()) return "—"
        // Random seats keep their own text if it already ends in 座, otherwise they show as 隨機座.
        if (isRandomText(s)) return if (s.endsWith("座")) s else "隨機座"
        val normalized = normalizeSeat(s)
        // If normalization yields a blank result, the trimmed input is shown instead.
        return normalized.ifBlank { s }
    }

    fun zoneLine(item: TicketInventoryDto): String {
        val seatArea = item.seatArea?.trim().orEmpty()
        val zone = item.zone?.trim().orEmpty()
        return listOf(seatArea, zone)
            .filter { it.isNotBlank() }
            .joinToString(" | ")
            .ifBlank { "—" }
    }

    fun rowSeatLine(item: TicketInventoryDto): String {
        // Dashes are dropped from both parts, so a record with neither row nor seat gives an empty
        // string rather than the dash that zoneLine returns.
        val row = rowLabel(item).takeIf { it != "—" }.orEmpty()
        val seat = seatLabel(item)
        return listOf(row, seat)
            .filter { it.isNotBlank() && it != "—" }
            .joinToString(" | ")
    }

    fun ticketTypeLabel(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return ""
        val lower = s.lowercase()
        val electronic = s.contains("電子") || s.contains("电子") || lower == "electronic"
        val paper = s.contains("紙質") || s.contains("纸质") || s.contains("實體") ||
            s.contains("实体") || lower == "paper"
        // When both electronic and paper keywords appear, electronic wins through the third
        // branch; unrecognised text is returned trimmed.
        return when {
            electronic && !paper -> "電子票"
            paper && !electronic -> "紙質票"
            electronic -> "電子票"
            paper -> "紙質票"
            else -> s
        }
    }

    fun moneyHkd(amount: Double?): String {
        if (amount == null || amount.isInfinite() || amount.isNaN()) return "HK$—"
        // The pattern puts the dollar sign inside the format, so 1234.5 gives "HK$1234.50" with no
        // thousands grouping.
        return "HK${String.format("$%.2f", amount)}"
    }

    fun consecutiveCount(item: TicketInventoryDto): Int {
        // connectedSeating is used unless it is blank; otherwise seatRestriction is read.
        val source = item.connectedSeating?.trim().takeIf { it.isNullOrBlank().not() }
            ?: item.seatRestriction?.trim().orEmpty()
        // The first pattern reads a maximum such as "最多 4 張" as 4; the fallback reads a number
        // before 連, as in "2連" or "4張連".
        val m = Regex("最多\\s*(\\d+)\\s*[張张]").find(source)
            ?: Regex("(\\d+)\\s*[張张]?\\s*連").find(source)
        // A matched number of zero gives 0, not 1.
        if (m != null) return m.groupValues[1].toIntOrNull()?.takeIf { it > 0 } ?: 0
        // Words that mean the seats are not adjacent or may be sold separately count as 1 seat.
        if (Regex("不相連|不相连|可散賣|散賣|散卖").containsMatchIn(source)) return 1
        return 0
    }

    fun consecutiveLabel(item: TicketInventoryDto): String {
        val n = consecutiveCount(item)
        return if (n > 0) "${n}連" else "—"
    }

    fun faceValue(item: TicketInventoryDto): Double? {
        val seat = item.seatArea?.trim().orEmpty()
        if (seat.isEmpty()) return null
        // Every digit run is read with its commas removed; "A區 1,280" gives 1280.
        val vals = Regex("(\\d[\\d,]*)").findAll(seat)
            .mapNotNull { it.groupValues[1].replace(",", "").toDoubleOrNull() }
            .filter { it > 0 }
            .toList()
        if (vals.isEmpty()) return null
        val large = vals.filter { it >= 100 }
        // Values of 100 or more are preferred, so "2樓 680" gives 680 rather than 2; "3區" still
        // gives 3.
        return if (large.isNotEmpty()) large.maxOrNull() else vals.maxOrNull()
    }

    fun issuanceLabel(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return ""
        // Checks run in order, so a text with a same-day keyword yields that label even if it also
        // contains a number.
        if (s.contains("演出日") || s.contains("當日") || s.contains("当日")) return "演出日面交"
        if (s.contains("即時") || s.contains("即时") || s.contains("immediate")) return "72小出票"
        if (s.contains("14")) return "演出前10日\u5c80票"
        if (s.contains("7")) return "演出前4日\u5c80票"
        if (s == "演出前14日") return "演出前10日\u5c80票"
        if (s == "演出前7日") return "演出前4日\u5c80票"
        return ""
    }

    fun remark(item: TicketInventoryDto): String {
        val parts = listOf(
            item.viewInfo?.trim().orEmpty(),
            item.limitInfo?.trim().orEmpty(),
            item.benefitInfo?.trim().orEmpty(),
        ).filter { it.isNotEmpty() && it != "清晰視野" && it != "座位不相連" }
        return parts.joinToString(" · ")
    }

    /** 僅「視線受阻」。 */
    fun isObstructedView(raw: String?): Boolean {
        // Whitespace is removed and the simplified 视 and 线 are converted, so "视线 受阻" also matches.
        val s = raw.orEmpty().trim()
            .replace(Regex("\\s+"), "")
            .replace("视", "視")
            .replace("线", "線")
        return s.contains("視線受阻")
    }

    /** 賣家信用分（數字優先；空值或非正數顯示 5.0）。 */
    fun sellerRating(raw: Any?): String {
        val num = when (raw) {
            is Number -> raw.toDouble()
            is String -> raw.toDoubleOrNull()
            else -> null
        }
        // "4.56" gives "4.6", while "0", negative numbers or text that is not a number give "5.0".
        if (num == null || num <= 0) return "5.0"
        return String.format("%.1f", num)
    }

    /** 金額去小數點（捨入整數、千分位）。 */
    fun formatAmount(amount: Double?): String {
        if (amount == null || amount.isInfinite() || amount.isNaN()) return "—"
        // Math.rint rounds halves to even, so 2.5 gives 2 and 3.5 gives 4; 1234567.4 is shown as
        // "1,234,567".
        val rounded = Math.rint(amount).toLong()
        return String.format("%,d", rounded)
    }

    private fun isRandomText(raw: String?): Boolean =
        Regex("隨機|随机").containsMatchIn(raw.orEmpty())

    private fun normalizeSeat(raw: String): String {
        var s = raw.trim()
        if (s.isEmpty() || s == "—") return ""
        if (s.endsWith("座")) return s
        // A trailing 號 or 号 is stripped before the range checks.
        s = Regex("[號号]\\s*$").replace(s, "").trim()
        if (s.isEmpty()) return ""
        // Dash-like separators become "-", so "12 至 14號" ends as "12-14座" and "5" as "5座".
        val dashed = Regex("\\s*[-~～至到－\\u2013]\\s*").replace(s, "-")
        val rangeMatch = Regex("^(\\d+)-(\\d+)$").find(dashed)
        if (rangeMatch != null) {
            return "${rangeMatch.groupValues[1]}-${rangeMatch.groupValues[2]}座"
        }
        if (Regex("^\\d+$").matches(dashed)) return "${dashed}座"
        // Other text containing a digit keeps its original spacing and gains 座, so "A5" becomes
        // "A5座"; text with no digits, such as "VIP", is returned unchanged.
        if (s.any { it.isDigit() }) return "${s}座"
        return s
    }
}
