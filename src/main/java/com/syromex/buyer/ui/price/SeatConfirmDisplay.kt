/*
 * Turns nullable ticket and inventory DTOs into display strings, and falls back to a fixed
 * placeholder when data is missing or blank. headerSubtitle reuses eventVenueLine, and
 * showRandomAllocationNotice builds on seatNumberHeadline, so changing a headline's wording
 * changes when the notice shows.
 */
package com.syromex.buyer.ui.price

import com.syromex.buyer.data.remote.PopupTicketDto
import com.syromex.buyer.data.remote.TicketInventoryDto
import com.syromex.buyer.data.repository.TicketInventoryDisplay
import com.syromex.buyer.ui.show.ShowText

object SeatConfirmDisplay {

    /**
     * Joins distinct non-blank area, zone, row and seat values with slashes, so area A, zone A,
     * row 3 gives "A / 3". Without inventory it uses the trimmed venue. If the inventory yields
     * nothing, it tries city · venue, then venue, then the placeholder.
     */
    fun headerSubtitle(ticket: PopupTicketDto?, inventory: TicketInventoryDto?): String {
        val fb = "場館信息"
        inventory ?: return ticket?.venue?.trim().orEmpty().ifBlank { fb }
        val parts = mutableListOf<String>()
        fun push(s: String?) {
            val t = s?.trim().orEmpty()
            if (t.isNotEmpty() && t !in parts) parts.add(t)
        }
        push(inventory.seatArea)
        push(inventory.zone)
        push(inventory.rowInfo)
        push(inventory.seatInfo)
        return if (parts.isNotEmpty()) parts.joinToString(" / ")
        else eventVenueLine(ticket).ifBlank { ticket?.venue?.trim().orEmpty().ifBlank { fb } }
    }

    fun seatNumberHeadline(inventory: TicketInventoryDto?): String {
        val seat = inventory?.seatInfo?.trim().orEmpty()
        if (seat.isEmpty()) return "—"
        // Seat text that mentions random but does not end in 座 is normalised to 隨機座.
        if (Regex("隨機|随机").containsMatchIn(seat) && !seat.endsWith("座")) return "隨機座"
        return seat
    }

    /** 座位号为具体号码（如 12號、3-5）时不显示抽座提示。 */
    fun showRandomAllocationNotice(inventory: TicketInventoryDto?): Boolean {
        val head = seatNumberHeadline(inventory)
        // This check runs first, so a seatMode of random is ignored once the headline is a
        // concrete number.
        if (isConcreteSeatNumber(head)) return false
        if (Regex("隨機|随机").containsMatchIn(head)) return true
        return inventory?.seatMode?.trim()?.equals("random", ignoreCase = true) == true
    }

    private fun isConcreteSeatNumber(head: String): Boolean {
        val s = head.trim()
        if (s.isEmpty() || s == "—") return false
        // Matches ranges such as 3-5 or 3至5 with an optional 號/号 suffix. The next check accepts a
        // single number only with the suffix, so a bare 12 is not concrete.
        if (Regex("^\\d+\\s*[\\-~～至到－\\u2013]\\s*\\d+\\s*[號号]?$").matches(s)) return true
        return Regex("^\\d+\\s*[號号]$").matches(s)
    }

    fun sellerName(inventory: TicketInventoryDto?): String =
        inventory?.storeName?.trim().orEmpty().ifBlank { "認證賣家" }

    fun sellerRating(inventory: TicketInventoryDto?): String {
        val rating = when (val r = inventory?.sellerRating) {
            is Number -> r.toDouble()
            is String -> r.toDoubleOrNull()
            else -> null
        }
        // Missing, unparsable, zero or negative ratings show as 5.0. Others round to one decimal,
        // so 4.25 gives 4.3, with a decimal separator that depends on the default locale.
        if (rating == null || rating <= 0.0) return "5.0"
        return String.format("%.1f", rating)
    }

    /**
     * A value such as "A, ,B" becomes "A / B", and null gives an empty string.
     */
    fun formatInfo(raw: String?): String =
        raw.orEmpty().split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" / ")

    fun eventVenueLine(ticket: PopupTicketDto?): String {
        val city = ticket?.city?.trim()?.takeIf { it.isNotEmpty() }
        val venue = ticket?.venue?.trim()?.takeIf { it.isNotEmpty() }
        return listOfNotNull(city, venue).joinToString(" · ")
    }

    fun formatEventDetailTime(raw: String?): String {
        // Unparsable input is shown trimmed as is, or as a dash when blank.
        val dt = ShowText.parseDateTime(raw) ?: return raw?.trim().orEmpty().ifBlank { "-" }
        val wd = ShowText.weekdayZh(raw)
        return "%04d/%02d/%02d %s %02d:%02d（當地時間）".format(
            dt.year,
            dt.monthValue,
            dt.dayOfMonth,
            wd,
            dt.hour,
            dt.minute
        )
    }

    fun priceLabel(inventory: TicketInventoryDto?): String =
        TicketInventoryDisplay.moneyHkd(inventory?.priceAmount)
}
