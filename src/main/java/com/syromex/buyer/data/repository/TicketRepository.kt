/*
 * Wraps TicketApi to list upcoming catalog tickets, turn one ticket's inventory into sorted
 * display rows, fetch a single inventory item for seat confirmation, and work out a ticket id from
 * URLs, titles or page links. Event times arrive as one comma-separated string, which
 * splitEventTimes breaks apart; loadCatalog and dateOptions keep an entry when it is unparseable
 * or later than now. Every URL helper goes through parseBuyUri, which adds a fixed origin to
 * relative links before parsing. resolveTicketId tries the two URLs first and only then falls back
 * to a catalog fetch and fuzzy matching.
 */
package com.syromex.buyer.data.repository

import android.net.Uri
import com.syromex.buyer.data.remote.PopupTicketDto
import com.syromex.buyer.data.remote.TicketApi
import com.syromex.buyer.data.remote.TicketInventoryDto
import com.syromex.buyer.ui.show.ShowText
import java.io.IOException
import java.time.LocalDateTime

class TicketRepository(private val ticketApi: TicketApi) {

    /**
     * A ticket stays when at least one of its event times is upcoming, so a ticket with no event
     * times at all is dropped.
     */
    suspend fun loadCatalog(): List<PopupTicketDto> {
        val now = LocalDateTime.now()
        return ticketApi.getPopupCatalog().filter { dto ->
            splitEventTimes(dto.eventTime).any { raw ->
                val dt = ShowText.parseDateTime(raw)
                // An unparseable time counts as upcoming, so a bad format never hides a ticket.
                dt == null || dt.isAfter(now)
            }
        }
    }

    /** Returns the ticket and its in-stock offers, cheapest first. */
    suspend fun loadOffers(ticketId: String, eventTime: String?): Pair<PopupTicketDto?, List<TicketOfferRow>> {
        // A blank event time is sent as null rather than as an empty filter.
        val payload = ticketApi.getPublicInventory(
            ticketId,
            eventTime?.takeIf { it.isNotBlank() },
        )
        // The requested id replaces whatever id the payload carries.
        val ticket = payload.ticket?.copy(id = ticketId)
        val inventory = payload.inventory.orEmpty()
        // Sold-out items go first; a missing price sorts last through MAX_VALUE, and idText breaks
        // ties so the order stays stable.
        val available = inventory
            .filter { it.quantityCount > 0 }
            .sortedWith(compareBy<TicketInventoryDto> { it.priceAmount ?: Double.MAX_VALUE }.thenBy { it.idText })
        // The two cheapest offers are highlighted.
        val lowIds = available.take(2).map { it.idText }.toSet()
        // Labels come from the ticket's price options; when there are none, the distinct seat
        // areas of the sorted offers stand in.
        val priceLabels = ticket?.priceOptions.orEmpty()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .ifEmpty {
                available.map { it.seatArea?.trim().orEmpty() }
                    .filter { it.isNotEmpty() }
                    .distinct()
            }
        val rows = available.map { item ->
            val seatArea = item.seatArea?.trim().orEmpty()
            // The index picks the pill colour, e.g. labels ["A","B"] and seat area "B" give 1, the
            // second palette colour; an unlisted area gives -1, which is grey.
            val priceIndex = priceLabels.indexOf(seatArea)
            TicketOfferRow(
                id = item.idText,
                zoneLine = TicketInventoryDisplay.zoneLine(item),
                rowSeatLine = TicketInventoryDisplay.rowSeatLine(item),
                ticketType = TicketInventoryDisplay.ticketTypeLabel(item.ticketType).ifBlank { "" },
                priceLabel = TicketInventoryDisplay.moneyHkd(item.priceAmount),
                priceAmount = item.priceAmount ?: Double.NaN,
                issuanceLabel = TicketInventoryDisplay.issuanceLabel(item.ticketIssuanceTime).ifBlank { "" },
                storeName = item.storeName?.trim().orEmpty(),
                seatArea = seatArea,
                quantity = item.quantityCount,
                isBestPrice = item.idText in lowIds,
                isObstructed = TicketInventoryDisplay.isObstructedView(item.viewInfo),
                pillColor = pillColor(priceIndex),
                faceValueLabel = TicketInventoryDisplay.ticketZoneLabel(item),
                zone = TicketInventoryDisplay.zoneLabel(item),
                remark = TicketInventoryDisplay.remark(item),
                rowLabel = TicketInventoryDisplay.rowLabel(item),
                seatLabel = TicketInventoryDisplay.seatLabel(item),
                consecutiveLabel = TicketInventoryDisplay.consecutiveLabel(item),
                consecutiveCount = TicketInventoryDisplay.consecutiveCount(item),
                sellerRating = TicketInventoryDisplay.sellerRating(item.sellerRating),
                pricePlain = TicketInventoryDisplay.formatAmount(item.priceAmount),
            )
        }
        return ticket to rows
    }

    /**
     * Unlike loadOffers, this fails with IOException when the ticket is absent or no item has the
     * given id.
     */
    @Throws(IOException::class)
    suspend fun loadSeatConfirm(ticketId: String, inventoryId: String, eventTime: String?): SeatConfirmPayload {
        val payload = ticketApi.getPublicInventory(ticketId, eventTime?.takeIf { it.isNotBlank() })
        val ticket = (payload.ticket ?: throw IOException("找不到票務資訊")).copy(id = ticketId)
        // No quantity check here, so a sold-out item can still be confirmed.
        val inventory = (payload.inventory.orEmpty()).firstOrNull { it.idText == inventoryId }
            ?: throw IOException("找不到對應庫存")
        return SeatConfirmPayload(ticket, inventory)
    }

    /**
     * Order of sources: session buy URL, ticket URL, then catalog match by title or page URL; a
     * failed catalog load yields null.
     */
    suspend fun resolveTicketId(
        sessionBuyUrl: String?,
        ticketUrl: String?,
        title: String?,
        pageUrl: String?,
    ): String? {
        resolveTicketIdFromUrl(sessionBuyUrl)?.let { return it }
        resolveTicketIdFromUrl(ticketUrl)?.let { return it }

        val catalog = runCatching { loadCatalog() }.getOrNull() ?: return null
        val matched = matchCatalogTicket(
            catalog = catalog,
            ticketId = null,
            title = title,
            pageUrl = pageUrl,
        )
        return matched?.idText?.takeIf { it.isNotBlank() }
    }

    /** `/tickets/{ticketId}` or `?ticketId=` only — not `/tickets/p/{slug}`. */
    fun parseTicketId(url: String?): String? {
        val uri = parseBuyUri(url) ?: return null
        uri.getQueryParameter("ticketId")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val path = uri.path.orEmpty()
        if (path.contains("/tickets/p/")) return null
        Regex("""/buyer/tickets/(\d+)""").find(path)?.groupValues?.get(1)?.let { return it }
        Regex("""/tickets/(\d+)""").find(path)?.groupValues?.get(1)?.let { return it }
        return null
    }

    fun parseBuyerPathSlug(url: String?): String? {
        val uri = parseBuyUri(url) ?: return null
        val path = uri.path.orEmpty()
        // The slug is the single segment after /p/; after decoding, trailing '#' is trimmed, so
        // "/tickets/p/show%23" gives "show".
        val slug = Regex("""/buyer/tickets/p/([^/]+)""").find(path)?.groupValues?.get(1)
            ?: Regex("""/tickets/p/([^/]+)""").find(path)?.groupValues?.get(1)
            ?: return null
        val decoded = Uri.decode(slug).trim().trimEnd { it == '#' }
        return decoded.takeIf { it.isNotEmpty() }
    }

    /**
     * Matches by exact id, then by page URL, then by title, returning the first catalog hit at the
     * first step that finds one.
     */
    fun matchCatalogTicket(
        catalog: List<PopupTicketDto>,
        ticketId: String?,
        title: String?,
        pageUrl: String?,
    ): PopupTicketDto? {
        val id = ticketId?.trim().orEmpty()
        if (id.isNotEmpty()) {
            catalog.firstOrNull { it.idText == id }?.let { return it }
        }
        val normalizedPage = pageUrl?.trim()?.trim('#')?.lowercase().orEmpty()
        if (normalizedPage.isNotEmpty()) {
            catalog.firstOrNull { dto ->
                val eventUrl = dto.eventUrl?.trim()?.lowercase().orEmpty()
                // Containment is checked both ways, in lower case, so a stored URL matches a
                // longer page URL with extra query text and the reverse.
                eventUrl.isNotEmpty() && (eventUrl.contains(normalizedPage) || normalizedPage.contains(eventUrl.trim('#')))
            }?.let { return it }
        }
        val t = title?.trim().orEmpty()
        if (t.isEmpty()) return null
        // displayTitle and artist compare ignoring case, but the raw title and reverse containment
        // checks are case-sensitive.
        return catalog.firstOrNull { dto ->
            dto.displayTitle.equals(t, ignoreCase = true) ||
                dto.artist?.trim().equals(t, ignoreCase = true) ||
                dto.title?.contains(t) == true ||
                (dto.displayTitle.isNotEmpty() && t.contains(dto.displayTitle))
        }
    }

    /**
     * Uses the same upcoming filter as loadCatalog, and drops duplicate trimmed values before
     * labelling.
     */
    fun dateOptions(eventTimeCsv: String?): List<TicketDateOption> {
        val now = LocalDateTime.now()
        return splitEventTimes(eventTimeCsv)
            .filter { raw ->
                val dt = ShowText.parseDateTime(raw)
                dt == null || dt.isAfter(now)
            }
            .distinct()
            .map { raw -> TicketDateOption(value = raw, label = formatEventTimeLabel(raw)) }
    }

    /**
     * Returns the option on the preferred date; a preferred time of 00:00 is taken as date-only
     * and matches any time that day, otherwise hour and minute must agree.
     */
    fun matchEventTime(eventTimeCsv: String?, preferredRaw: String?): String? {
        val options = dateOptions(eventTimeCsv)
        if (options.isEmpty()) return null
        val target = ShowText.parseDateTime(preferredRaw)
        if (target != null) {
            options.firstOrNull { opt ->
                val dt = ShowText.parseDateTime(opt.value) ?: return@firstOrNull false
                dt.toLocalDate() == target.toLocalDate() &&
                    (
                        (target.hour == 0 && target.minute == 0) ||
                            (dt.hour == target.hour && dt.minute == target.minute)
                        )
            }?.let { return it.value }
        }
        // With no match or an unparseable preference, the earliest listed option is chosen.
        return options.first().value
    }

    fun formatEventTimeLabel(raw: String): String {
        // An unparseable time is shown as given.
        val dt = ShowText.parseDateTime(raw) ?: return raw
        return "%d年%d月%d日 %02d:%02d".format(dt.year, dt.monthValue, dt.dayOfMonth, dt.hour, dt.minute)
    }

    fun formatDateChip(raw: String): String {
        val dt = ShowText.parseDateTime(raw) ?: return raw
        val dow = ShowText.weekdayZh(raw)
        return "${dt.monthValue}/${dt.dayOfMonth} ($dow)"
    }

    /**
     * Indices wrap over the seven colours, e.g. 8 % 7 = 1 gives the second; a negative index gives
     * grey.
     */
    private fun pillColor(index: Int): Long {
        val palette = listOf(
            0xFFFCA5A5,
            0xFFFCD34D,
            0xFFF9A8D4,
            0xFF86EFAC,
            0xFF93C5FD,
            0xFFC4B5FD,
            0xFFFDBA74,
        )
        if (index < 0) return 0xFFE5E7EB
        return palette[index % palette.size]
    }

    private suspend fun resolveTicketIdFromUrl(url: String?): String? {
        parseTicketId(url)?.let { return it }
        val slug = parseBuyerPathSlug(url) ?: return null
        // Only slug links cost a network call; an API failure or blank result gives null.
        return runCatching { ticketApi.resolveByBuyerPath(slug).resolvedTicketId }.getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns null for empty input or a bare "#", and prefixes relative links so Uri parses a
     * hierarchical URI whose path and query can be read.
     */
    private fun parseBuyUri(url: String?): Uri? {
        val raw = url?.trim().orEmpty()
        if (raw.isEmpty() || raw == "#") return null
        val withOrigin = when {
            raw.startsWith("http://") || raw.startsWith("https://") -> raw
            raw.startsWith("/") -> "https://shop.example$raw"
            else -> "https://shop.example/${raw.trimStart('/')}"
        }
        return runCatching { Uri.parse(withOrigin) }.getOrNull()
    }

    /**
     * Null yields an empty list; blank pieces between commas are dropped after trimming.
     */
    private fun splitEventTimes(raw: String?): List<String> =
        raw.orEmpty()
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
}
