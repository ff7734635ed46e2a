/*
 * Turns a buyer order record into display strings, colours and action flags for order screens.
 * bucket maps the raw status text to a BuyerOrderBucket, and most status, tab, colour and action
 * helpers branch on that result. isElectronic, isShipped and isFaceToFace then refine the PICKUP
 * case. asDouble and asInt coerce loosely typed amounts and quantities, and parseInstant backs
 * both the created-time label and the 30-minute payment countdown. The object holds no mutable
 * state.
 */
package com.syromex.buyer.ui.orders

import androidx.compose.ui.graphics.Color
import com.syromex.buyer.data.remote.BuyerOrderDto
import com.syromex.buyer.data.repository.TicketInventoryDisplay
import com.syromex.buyer.ui.theme.BrandColors
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object BuyerOrderDisplay {
    /**
     * Formats local time to the minute, so seconds are dropped.
     */
    private val displayTime: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.TRADITIONAL_CHINESE)

    /**
     * Falls back from the nested ticket title to the order's own title, then to a fixed label. At
     * each step a whitespace-only value counts as missing.
     */
    fun title(order: BuyerOrderDto): String =
        order.ticket?.title?.trim().orEmpty().ifBlank {
            order.title?.trim().orEmpty()
        }.ifBlank { "票務訂單" }

    /**
     * Returns null rather than an empty string when the cover is absent or blank.
     */
    fun coverUrl(order: BuyerOrderDto): String? =
        order.ticket?.coverImage?.trim()?.takeIf { it.isNotEmpty() }

    /** 優先席區名，其次 seatName */
    fun seatLine(order: BuyerOrderDto): String {
        val name = order.seatCategory?.name?.trim().orEmpty().ifBlank {
            order.seatName?.trim().orEmpty()
        }
        // The quantity is parsed loosely and floored at 1, so a missing or zero quantity still
        // shows ×1.
        val qty = asInt(order.quantity).coerceAtLeast(1)
        // A blank name shows a dash.
        return "${name.ifBlank { "—" }}  ×$qty"
    }

    /**
     * With a refund, shows the net paid amount if it is positive, otherwise total minus refund.
     * For example, total 500, refunded 200 and net 0 gives 300. Without a refund the total is
     * shown as is.
     */
    fun money(order: BuyerOrderDto): String {
        val refunded = asDouble(order.refundedAmount)
        val display =
            if (refunded > 0.0) {
                asDouble(order.netPaidAmount).takeIf { it > 0.0 }
                    ?: (asDouble(order.totalPrice) - refunded)
            } else {
                asDouble(order.totalPrice)
            }
        return TicketInventoryDisplay.moneyHkd(display)
    }

    fun createdAtText(order: BuyerOrderDto): String =
        formatTime(order.createdAt)

    /**
     * Known method codes are matched case-insensitively. An unrecognised code is shown trimmed as
     * given, and null or blank becomes a dash.
     */
    fun payMethodText(raw: String?): String =
        when (raw?.trim()?.lowercase()) {
            "wechat" -> "微信支付"
            "alipay" -> "Alipay (CN)"
            "alipayhk" -> "Alipay (HK)"
            "paypal" -> "PayPal"
            "payme" -> "PayMe"
            "applepay" -> "Apple Pay"
            "card" -> "Visa / Mastercard"
            else -> raw?.trim().orEmpty().ifBlank { "—" }
        }

    /**
     * Translates the same codes into checkout method identifiers. payme, applepay and any unknown
     * code yield null.
     */
    fun checkoutPayMethod(raw: String?): String? =
        when (raw?.trim()?.lowercase()) {
            "wechat" -> "WECHAT_SUNRATE"
            "alipay" -> "ALIPAY_CN"
            "alipayhk" -> "ALIPAY_HK"
            "paypal" -> "PAYPAL"
            "card" -> "CARD"
            else -> null
        }

    /**
     * Status is compared trimmed and lowercased. pending splits on the proof flag, and four
     * in-flight statuses collapse into PICKUP. Any other value, including null, becomes UNKNOWN.
     */
    fun bucket(order: BuyerOrderDto): BuyerOrderBucket =
        when (order.status?.trim()?.lowercase()) {
            "pending" ->
                if (order.pendingProof) BuyerOrderBucket.PENDING_PROOF else BuyerOrderBucket.PENDING
            "paid",
            "shipped",
            "platform_received",
            "ticket_issued",
            -> BuyerOrderBucket.PICKUP
            "buyer_received" -> BuyerOrderBucket.RECEIVED
            "completed" -> BuyerOrderBucket.PICKED
            "cancelled" -> BuyerOrderBucket.CANCELLED
            "refunded" -> BuyerOrderBucket.REFUNDED
            "breached" -> BuyerOrderBucket.BREACHED
            else -> BuyerOrderBucket.UNKNOWN
        }

    /**
     * Case-insensitive substring match over several fields. A blank query matches every order.
     */
    fun matchesSearch(order: BuyerOrderDto, query: String): Boolean {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return true
        // Null fields become empty strings and fields are joined with single spaces, so a query
        // containing a space can match across two adjacent fields.
        val blob = listOf(
            order.orderNo,
            title(order),
            order.ticket?.artist,
            order.seatName,
            order.seatCategory?.name,
            order.shipment?.trackingNumber,
            order.shipment?.expressCompany,
        ).joinToString(" ") { it.orEmpty() }.lowercase()
        return blob.contains(q)
    }

    /**
     * True only for a tracking number that is non-blank after trimming.
     */
    fun hasShippedTracking(order: BuyerOrderDto): Boolean =
        !order.shipment?.trackingNumber?.trim().isNullOrEmpty()

    /**
     * Only plain PENDING orders get a countdown. PENDING_PROOF and all other buckets return null.
     */
    fun payCountdownText(order: BuyerOrderDto, nowMs: Long): String? {
        if (bucket(order) != BuyerOrderBucket.PENDING) return null
        val created = order.createdAt?.trim().orEmpty()
        // A missing or unparseable creation time falls back to the full-window message.
        val createdAt = parseInstant(created) ?: return "請在 30 分鐘內付款"
        val deadline = createdAt.toEpochMilli() + PENDING_PAY_TIMEOUT_MS
        val remaining = deadline - nowMs
        // Once the deadline passes, a fixed auto-cancel notice replaces the countdown.
        if (remaining <= 0L) return "訂單即將自動取消"
        // Rounds up to whole minutes. With 61 seconds left, (61000 + 59999) / 60000 gives 2.
        val mins = ((remaining + 59_999L) / 60_000L).toInt().coerceAtLeast(1)
        return "請在 $mins 分鐘內付款"
    }

    /**
     * Tabs overlap: unpaid orders also appear under ONGOING, and UNKNOWN orders appear only under
     * ALL.
     */
    fun matchesTab(order: BuyerOrderDto, tab: BuyerOrderTab): Boolean =
        when (tab) {
            BuyerOrderTab.ALL -> true
            BuyerOrderTab.UNPAID ->
                when (bucket(order)) {
                    BuyerOrderBucket.PENDING,
                    BuyerOrderBucket.PENDING_PROOF,
                    -> true
                    else -> false
                }
            BuyerOrderTab.ONGOING ->
                when (bucket(order)) {
                    BuyerOrderBucket.PENDING,
                    BuyerOrderBucket.PENDING_PROOF,
                    BuyerOrderBucket.PICKUP,
                    BuyerOrderBucket.RECEIVED,
                    -> true
                    else -> false
                }
            BuyerOrderTab.ENDED ->
                when (bucket(order)) {
                    BuyerOrderBucket.PICKED,
                    BuyerOrderBucket.CANCELLED,
                    BuyerOrderBucket.REFUNDED,
                    BuyerOrderBucket.BREACHED,
                    -> true
                    else -> false
                }
        }

    /**
     * Electronic orders get voucher wording in PICKUP, RECEIVED and PICKED. Within PICKUP,
     * electronic is checked before shipped.
     */
    fun statusText(order: BuyerOrderDto): String {
        val electronic = isElectronic(order)
        return when (bucket(order)) {
            BuyerOrderBucket.PENDING -> "待付款"
            BuyerOrderBucket.PENDING_PROOF -> "已付款待審核"
            BuyerOrderBucket.PICKUP ->
                when {
                    electronic -> "待收電子憑證"
                    isShipped(order) -> "待取票"
                    else -> "已付款"
                }
            BuyerOrderBucket.RECEIVED ->
                if (electronic) "已收憑證" else "已收票"
            BuyerOrderBucket.PICKED ->
                if (electronic) "電子票憑證已上傳" else "已取票"
            BuyerOrderBucket.CANCELLED -> "已取消"
            BuyerOrderBucket.REFUNDED -> "已退款"
            BuyerOrderBucket.BREACHED -> "已違約"
            // An unknown status shows its raw text, or a generic processing label when blank.
            BuyerOrderBucket.UNKNOWN -> order.status?.trim().orEmpty().ifBlank { "處理中" }
        }
    }

    /**
     * PICKUP and RECEIVED share a colour, as do the three cancelled, refunded and breached
     * buckets.
     */
    fun statusColor(order: BuyerOrderDto): Color =
        when (bucket(order)) {
            BuyerOrderBucket.PENDING -> BrandColors.Purple
            BuyerOrderBucket.PENDING_PROOF -> BrandColors.Pink
            BuyerOrderBucket.PICKUP, BuyerOrderBucket.RECEIVED -> BrandColors.Magenta
            BuyerOrderBucket.PICKED -> BrandColors.Success
            BuyerOrderBucket.CANCELLED, BuyerOrderBucket.REFUNDED, BuyerOrderBucket.BREACHED ->
                BrandColors.Danger
            BuyerOrderBucket.UNKNOWN -> BrandColors.TextSecondary
        }

    /**
     * Uses the same PICKUP branch order as statusText. UNKNOWN has an empty description.
     */
    fun statusDesc(order: BuyerOrderDto): String =
        when (bucket(order)) {
            BuyerOrderBucket.PENDING -> "請盡快完成支付，逾期訂單將自動取消。"
            BuyerOrderBucket.PENDING_PROOF -> "付款資料已提交，正在等待審核。"
            BuyerOrderBucket.PICKUP -> when {
                isElectronic(order) -> "賣家將上傳電子票憑證，核對無誤後可確認收憑證。"
                isShipped(order) -> "門票已發貨，請在收到門票後點擊「確認收票」。"
                else -> "訂單已付款，請等待發貨。發貨後訂單會變為待取票。"
            }
            BuyerOrderBucket.RECEIVED -> "您已確認收票，訂單正在完成結算。"
            BuyerOrderBucket.PICKED -> "訂單已完成，感謝購買。"
            BuyerOrderBucket.CANCELLED -> "訂單已取消。"
            BuyerOrderBucket.REFUNDED -> "訂單已退款。"
            BuyerOrderBucket.BREACHED -> "訂單已標記為違約。"
            BuyerOrderBucket.UNKNOWN -> ""
        }

    /**
     * Continuing payment is offered only for PENDING, not for orders awaiting proof review.
     */
    fun canContinuePay(order: BuyerOrderDto) = bucket(order) == BuyerOrderBucket.PENDING

    /**
     * Confirmation needs PICKUP plus an electronic ticket, face-to-face delivery, or a status of
     * exactly shipped. A paid order not yet shipped returns false.
     */
    fun canConfirmPickup(order: BuyerOrderDto): Boolean {
        if (bucket(order) != BuyerOrderBucket.PICKUP) return false
        return isElectronic(order) || isFaceToFace(order) || isShipped(order)
    }

    fun confirmButtonLabel(order: BuyerOrderDto): String =
        if (isElectronic(order)) "確認收憑證" else "確認收票"

    /**
     * Checks both ticket type fields for the English keyword or its Traditional and Simplified
     * Chinese forms. Null fields join as the text "null", which matches none of them.
     */
    fun isElectronic(order: BuyerOrderDto): Boolean {
        val blob = listOf(order.ticketType, order.seatCategory?.ticketType)
            .joinToString(" ").lowercase()
        return blob.contains("electronic") ||
            blob.contains("電子") ||
            blob.contains("电子")
    }

    /**
     * Substring match on the delivery method for the face-to-face phrase in both Chinese script
     * forms.
     */
    private fun isFaceToFace(order: BuyerOrderDto): Boolean {
        val method = order.deliveryMethod?.trim().orEmpty()
        return method.contains("活動當日面交") || method.contains("活动当日面交")
    }

    /**
     * Reads the raw status rather than the bucket, so only shipped counts, not the other PICKUP
     * statuses.
     */
    private fun isShipped(order: BuyerOrderDto): Boolean =
        order.status?.trim().equals("shipped", ignoreCase = true)

    /**
     * Thousands separators are stripped before parsing, so "1,250.50" becomes 1250.5. Unparseable
     * strings and other types give 0.0.
     */
    fun asDouble(value: Any?): Double =
        when (value) {
            is Number -> value.toDouble()
            is String -> value.replace(",", "").toDoubleOrNull() ?: 0.0
            else -> 0.0
        }

    /**
     * Strings are parsed as doubles then truncated, so "2.9" gives 2. Commas are not stripped
     * here, so "1,000" gives 0.
     */
    fun asInt(value: Any?): Int =
        when (value) {
            is Number -> value.toInt()
            is String -> value.toDoubleOrNull()?.toInt() ?: 0
            else -> 0
        }

    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val PENDING_PAY_TIMEOUT_MS = 30 * 60 * 1000L

    /**
     * Blank input shows a dash.
     */
    private fun formatTime(raw: String?): String {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return "—"
        // An unparseable value is shown with T replaced by a space and cut to 16 characters, close
        // to the formatted layout.
        val instant = parseInstant(text) ?: return text.replace('T', ' ').take(16)
        return displayTime.format(instant.atZone(ZoneId.systemDefault()))
    }

    /**
     * Tries a zoned instant, then an offset timestamp, then a local date-time in the device zone.
     * The first success wins, and if all fail the result is null.
     */
    private fun parseInstant(text: String): Instant? =
        runCatching { Instant.parse(text) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
            ?: runCatching {
                // Accepts a space separator and drops anything past 19 characters, such as
                // fractional seconds or a zone suffix, before parsing as local time.
                LocalDateTime.parse(
                    text.replace(' ', 'T').take(19),
                ).atZone(ZoneId.systemDefault()).toInstant()
            }.getOrNull()
}
