/*
 * Turns the raw delivery-method and ticket-type strings into buyer-facing decisions: the label to
 * show, whether a shipping address or section is needed, and whether platform delivery becomes
 * same-day face-to-face when the event is close. A substring test for the platform delivery method
 * underlies all of these decisions. needsPhysicalShippingAddress and needsShippingSection reach
 * the same result by different paths.
 */
package com.syromex.buyer.data.repository

import com.syromex.buyer.ui.show.ShowText
import java.time.LocalDateTime
import java.time.ZoneId

/** 買家端遞送方式文案與香港時區活動日期自動切換邏輯．*/
object BuyerDeliveryMethod {
    private val hongKong: ZoneId = ZoneId.of("Asia/Hong_Kong")

    fun normalize(raw: String?): String = raw?.trim().orEmpty()

    fun isPlatform(raw: String?): Boolean {
        val value = normalize(raw)
        // This is a substring match, so any value that contains one of the keywords counts as
        // platform delivery.
        return listOf("TBN", "收票盒", "平台").any { value.contains(it) }
    }

    fun resolve(deliveryMethod: String?, eventTime: String?): String {
        val normalized = normalize(deliveryMethod)
        // An empty method stays empty, even when the event is near.
        if (normalized.isEmpty()) return ""
        return if (shouldAutoSwitchToFaceToFace(eventTime, normalized)) {
            "活動當日面交"
        } else {
            normalized
        }
    }

    fun displayLabel(deliveryMethod: String?): String {
        val normalized = normalize(deliveryMethod)
        if (normalized.isEmpty()) return ""
        // Platform methods are shown to the buyer with the mail label, and other methods are shown
        // as entered.
        return if (isPlatform(normalized)) "郵寄" else normalized
    }

    fun isElectronicTicket(ticketType: String?): Boolean {
        val type = ticketType?.trim().orEmpty()
        return when {
            // Exact names are checked first, in both script forms. A mixed value that names both
            // electronic and paper falls through to false.
            type == "電子票" || type == "电子票" -> true
            type == "紙質票" || type == "纸质票" || type.equals("paper", ignoreCase = true) -> false
            Regex("電子|电子").containsMatchIn(type) &&
                !Regex("紙質|纸质|paper", RegexOption.IGNORE_CASE).containsMatchIn(type) -> true
            else -> false
        }
    }

    /** VIP 會籍票（ticket_id=99）不需地址資訊．*/
    fun isVipMembershipTicket(ticketId: String?): Boolean = ticketId?.trim() == "99"

    /**
     * VIP 會籍票永不需配送．電子票永不需配送．紙質票 + TBN 平台才需配送．
     */
    fun needsPhysicalShippingAddress(
        deliveryMethod: String?,
        ticketType: String?,
        isVipMembershipTicket: Boolean,
    ): Boolean {
        if (isVipMembershipTicket) return false
        if (isElectronicTicket(ticketType)) return false
        return isPlatform(deliveryMethod)
    }

    /**
     * VIP 會籍票隱藏配送區塊．紙質票 + TBN 需填地址．
     */
    fun needsShippingSection(
        deliveryMethod: String?,
        ticketType: String?,
        isVipMembershipTicket: Boolean,
    ): Boolean {
        if (isVipMembershipTicket) return false
        return needsBuyerShippingAddress(deliveryMethod, isElectronicTicket(ticketType))
    }

    private fun needsBuyerShippingAddress(
        deliveryMethod: String?,
        isElectronicTicket: Boolean,
    ): Boolean {
        if (isElectronicTicket) return false
        return isPlatform(deliveryMethod)
    }

    /** 平台遞送且活動在未來三日內時改為當日面交．*/
    private fun shouldAutoSwitchToFaceToFace(eventTime: String?, normalizedDeliveryMethod: String): Boolean {
        if (!isPlatform(normalizedDeliveryMethod)) return false
        // If the event time cannot be parsed, the method is kept as it is.
        val eventDate: LocalDateTime = ShowText.parseDateTime(eventTime) ?: return false
        // The event's local time is read in Hong Kong time, whatever the device's own time zone.
        val eventMillis = eventDate.atZone(hongKong).toInstant().toEpochMilli()
        val deltaMs = eventMillis - System.currentTimeMillis()
        val threeDaysMs = 259_200_000L
        // Both ends are inclusive and past events give a negative delta. For example, an event 48
        // hours ahead gives 172,800,000, which is at most 259,200,000, so delivery switches to
        // face-to-face.
        return deltaMs in 0..threeDaysMs
    }
}
