package com.syromex.buyer.data.repository

import com.syromex.buyer.data.remote.ConcertDetailDto
import com.syromex.buyer.data.remote.ConcertJson
import com.syromex.buyer.data.remote.ConcertPageHtml
import com.syromex.buyer.data.remote.NewsApi
import com.syromex.buyer.data.remote.PublicNewsDetailDto
import com.syromex.buyer.data.remote.PublicNewsDto
import com.syromex.buyer.data.remote.SiteApi
import com.syromex.buyer.data.remote.SiteConfig
import com.syromex.buyer.data.remote.toPlainText
import com.syromex.buyer.ui.show.ShowText
import java.io.IOException
import java.net.URLEncoder

/**
 * Loads the concert detail from the site API, related news from the public news API and, when
 * some fields are missing, extras parsed from the concert page, then maps them into the UI model.
 */
class ShowDetailRepository(
    private val siteApi: SiteApi,
    private val newsApi: NewsApi
) {
    suspend fun load(
        pageUrl: String,
        concertId: String,
        fallbackCover: String?,
        fallbackTitle: String
    ): ShowDetail {
        // Drops a trailing ".html" in any case, leading slashes and outer whitespace, so
        // "/abc.HTML" becomes "abc". The same key feeds the API lookup, the news query and the
        // page fetch, which adds ".html" back.
        val url = pageUrl
            .replace(Regex("\\.html$", RegexOption.IGNORE_CASE), "")
            .trimStart('/')
            .trim()

        // Blank identifiers are sent as null instead of empty strings.
        val envelope = siteApi.getConcertPage(
            id = concertId.takeIf { it.isNotBlank() },
            pageUrl = url.takeIf { it.isNotBlank() }
        )
        // An unsuccessful envelope or missing data fails the whole load, using the server message
        // when there is one.
        if (!envelope.success || envelope.data == null) {
            throw IOException(envelope.message ?: "找不到此演出")
        }
        val data = envelope.data

        // News is optional. Any failure or missing list gives an empty list and does not fail the
        // detail.
        val news = runCatching { newsApi.getPublicNews(pageUrl = url) }
            .getOrNull()?.data?.list.orEmpty()

        val pageExtras = loadPageExtras(data, url)

        return mapDetail(data, fallbackCover, fallbackTitle, news, pageExtras)
    }

    suspend fun loadNewsArticle(idOrSlug: String): NewsArticle {
        val key = idOrSlug.trim()
        if (key.isEmpty()) throw IOException("找不到此消息")
        val article = newsApi.getPublicNewsDetail(idOrSlug = key).let { res ->
            if (res.statusCode != 0 && res.statusCode != 200) {
                throw IOException(res.message ?: "無法載入最新消息")
            }
            res.data ?: throw IOException(res.message ?: "找不到此消息")
        }
        return mapNewsArticle(article, key)
    }

    private suspend fun loadPageExtras(
        data: ConcertDetailDto,
        pageUrl: String
    ): ConcertPageHtml.Extras {
        // The concert page is fetched only when a field it can supply is missing. A "#" WhatsApp
        // link counts as missing, and so does a zero coordinate, through toCoordinate.
        val needs = data.top_cover.isNullOrBlank() ||
            data.top_background.isNullOrBlank() ||
            data.whatsapplink.isNullOrBlank() || data.whatsapplink == "#" ||
            toCoordinate(data.venue_lat) == null ||
            toCoordinate(data.venue_lng) == null
        // A blank page key cannot form the page address.
        if (!needs || pageUrl.isBlank()) return ConcertPageHtml.Extras()
        // Any fetch or parse failure falls back to empty extras, so the page is best effort only.
        return runCatching {
            val html = siteApi.getHtml("https://www.tixhub.example/$pageUrl.html").string()
            ConcertPageHtml.parse(html)
        }.getOrElse { ConcertPageHtml.Extras() }
    }

    private fun mapDetail(
        data: ConcertDetailDto,
        fallbackCover: String?,
        fallbackTitle: String,
        news: List<PublicNewsDto>,
        pageExtras: ConcertPageHtml.Extras
    ): ShowDetail {
        // The artist name comes from the response's name, not from the requested concertId.
        val artistName = data.name?.trim().orEmpty()
        val title = data.concert_name?.trim()?.ifEmpty { null }
            ?: data.general_title?.trim()?.ifEmpty { null }
            ?: fallbackTitle
        val venue = data.venue_full_name?.trim()?.ifEmpty { null }
            ?: data.venue?.trim().orEmpty()

        // API cover first, then the page poster, then the homepage cover, then the caller's
        // fallback.
        val posterUrl = SiteConfig.coverImageUrl(data.top_cover)
            ?: SiteConfig.coverImageUrl(pageExtras.posterPath)
            ?: SiteConfig.coverImageUrl(data.homepage_cover_image)
            ?: SiteConfig.coverImageUrl(fallbackCover)

        val bannerUrl = SiteConfig.coverImageUrl(data.top_background)
            ?: SiteConfig.coverImageUrl(pageExtras.backgroundPath)

        val sessions = ConcertJson.asObjectList(data.sessions).map { s ->
            val dateTime = s["date_time"].orEmpty().ifBlank { s["datetime"].orEmpty() }
            ShowSession(
                dateTimeRaw = dateTime,
                dateText = ShowText.formatDate(dateTime),
                weekdayText = ShowText.weekdayZh(dateTime),
                timeText = ShowText.clockOrFallback(dateTime, data.begin_time),
                priceText = s["price"].orEmpty(),
                buyUrl = s["buttons_link"].orEmpty()
            )
        }

        val dateRange = buildDateRange(data.begin_time, data.end_time, sessions)
        val venueAddress = data.venue_address?.trim().orEmpty()

        // The address is preferred over the venue name. This is empty when both are empty.
        val mapQuery = listOf(venueAddress, venue).firstOrNull { it.isNotEmpty() }.orEmpty()
        val mapEmbedUrl = buildMapEmbedUrl(
            lat = toCoordinate(data.venue_lat),
            lng = toCoordinate(data.venue_lng),
            query = mapQuery,
            htmlEmbedUrl = pageExtras.mapEmbedUrl
        )

        return ShowDetail(
            title = title,
            artistName = artistName,
            generalTitle = (data.general_title?.trim().orEmpty()).ifBlank { title },
            posterUrl = posterUrl,
            backgroundUrl = bannerUrl,
            tipCoverUrl = SiteConfig.coverImageUrl(data.tip_cover),
            mapImageUrl = SiteConfig.coverImageUrl(data.concert_map),
            artistImageUrl = SiteConfig.coverImageUrl(data.celebrity_profile_image),
            venueName = venue,
            venueAddress = venueAddress,
            dateRange = dateRange,
            prices = cleanPrices(data.all_prices),
            introduction = ShowText.htmlToPlain(data.concert_introduction),
            notice = ShowText.htmlToPlain(data.concert_notice).ifBlank { DEFAULT_NOTICE },
            noticeImages = buildNoticeImages(data.concert_notice, data.tip_cover),
            artistProfile = ShowText.htmlToPlain(data.celebrity_profile),
            ticketUrl = data.ticket_button_link?.trim().orEmpty(),
            whatsappUrl = data.whatsapplink?.trim()?.takeIf { it.isNotBlank() && it != "#" }
                ?: pageExtras.whatsappUrl.orEmpty(),
            mapQuery = mapQuery,
            mapEmbedUrl = mapEmbedUrl,
            sessions = sessions,
            faqs = ConcertJson.asObjectList(data.qa_data).mapNotNull { f ->
                val question = f["q"].orEmpty()
                // FAQ entries without a question are dropped. Links need a name or a URL, and the
                // URL stands in for a blank name.
                if (question.isBlank()) null
                else ShowFaq(question, ShowText.htmlToPlain(f["a"]))
            },
            songs = ConcertJson.asStringList(data.song_list),
            links = ConcertJson.asObjectList(data.right_links).mapNotNull { l ->
                val name = l["name"].orEmpty()
                val link = l["url"].orEmpty()
                if (name.isBlank() && link.isBlank()) null
                else ShowLink(if (name.isBlank()) link else name, link)
            },
            transports = ConcertJson.asObjectList(data.transport_data).mapNotNull { t ->
                val transportTitle = t["title"].orEmpty()
                if (transportTitle.isBlank()) null
                else ShowTransport(transportTitle, ShowText.htmlToPlain(t["content"]))
            },
            news = news.mapNotNull { mapNewsItem(it) }
        )
    }

    private fun mapNewsArticle(
        data: PublicNewsDetailDto,
        fallbackKey: String
    ): NewsArticle {
        // Slug is preferred over id. If both are blank, the requested key is used.
        val id = data.slug?.trim()?.ifBlank { null }
            ?: data.id.toPlainText()
        return NewsArticle(
            idOrSlug = id.ifBlank { fallbackKey },
            title = data.title?.trim().orEmpty(),
            summary = data.summary?.trim().orEmpty(),
            coverUrl = SiteConfig.displayImageUrl(data.coverImageUrl),
            publishedAt = data.publishedAt?.trim().orEmpty(),
            blocks = (data.contentBlocks ?: emptyList()).map { block ->
                NewsContentBlock(
                    type = block.type?.trim().orEmpty().ifBlank { "text" },
                    text = block.text?.trim().orEmpty(),
                    imageUrl = SiteConfig.displayImageUrl(block.url),
                    caption = block.caption?.trim().orEmpty()
                )
            },
            related = (data.related ?: emptyList()).mapNotNull { mapNewsItem(it) }
        )
    }

    // Items without a title or an id/slug are skipped.
    private fun mapNewsItem(item: PublicNewsDto): ShowNewsItem? {
        val itemTitle = item.title?.trim().orEmpty()
        // A news item needs both a title and a slug or id, or it is dropped.
        if (itemTitle.isBlank()) return null
        val itemId = item.slug?.trim()?.ifBlank { null }
            ?: item.id.toPlainText()
        if (itemId.isBlank()) return null
        return ShowNewsItem(
            idOrSlug = itemId,
            title = itemTitle,
            summary = item.summary?.trim().orEmpty(),
            coverUrl = SiteConfig.displayImageUrl(item.coverImageUrl),
            publishedAt = item.publishedAt?.trim().orEmpty()
        )
    }

    private fun buildMapEmbedUrl(
        lat: Double?,
        lng: Double?,
        query: String,
        htmlEmbedUrl: String?
    ): String {
        // Coordinates win over the page's embed URL, which wins over a text search. Both
        // coordinates are required.
        if (lat != null && lng != null) {
            return "https://maps.google.com/maps?q=$lat,$lng&z=15&output=embed"
        }
        if (!htmlEmbedUrl.isNullOrBlank()) return htmlEmbedUrl
        if (query.isBlank()) return ""
        // URLEncoder uses form encoding, so a space becomes "+".
        val enc = URLEncoder.encode(query, Charsets.UTF_8.name())
        return "https://maps.google.com/maps?q=$enc&z=15&output=embed"
    }

    /**
     * Zero is treated as missing, so a 0,0 placeholder never pins the map. Non-numeric text also
     * gives null.
     */
    private fun toCoordinate(value: Any?): Double? {
        if (value == null) return null
        return when (value) {
            is Number -> value.toDouble().takeIf { it != 0.0 }
            else -> value.toString().trim().toDoubleOrNull()?.takeIf { it != 0.0 }
        }
    }

    private fun buildDateRange(begin: String?, end: String?, sessions: List<ShowSession>): String {
        // Prefer the begin/end dates; otherwise fall back to the session dates.
        val b = ShowText.formatLongDate(begin).takeIf { it.isNotBlank() && ShowText.parseDateTime(begin) != null }
        // The end date is shown only with a valid begin date and only when it differs from it. So
        // a one-day run reads "X" rather than "X - X".
        val e = ShowText.formatLongDate(end).takeIf { it.isNotBlank() && ShowText.parseDateTime(end) != null && it != b }
        if (!b.isNullOrBlank()) return listOfNotNull(b, e).joinToString(" - ")
        val dates = sessions.map { it.dateText }.filter { it.isNotBlank() }.distinct()
        return when {
            // First and last follow session order, not sorted dates.
            dates.size >= 2 -> "${dates.first()} 至 ${dates.last()}"
            // With a single distinct date, the weekday comes from the first session.
            dates.size == 1 -> dates.first() + sessions.first().weekdayText.let { wd ->
                if (wd.isNullOrBlank()) "" else "（$wd）"
            }
            else -> ""
        }
    }

    private fun buildNoticeImages(noticeHtml: String?, tipCover: String?): List<String> {
        // The insertion-ordered set keeps the notice images in page order and drops duplicates.
        // The tip cover comes last unless it already appeared.
        val images = linkedSetOf<String>()
        ShowText.htmlImageUrls(noticeHtml)
            .mapNotNull { SiteConfig.displayImageUrl(it) }
            .forEach(images::add)
        SiteConfig.coverImageUrl(tipCover)?.let(images::add)
        return images.toList()
    }

    /**
     * Undoes doubled dollars and escaped slashes: "$$100\/$$200" becomes "$100/$200".
     */
    private fun cleanPrices(raw: String?): String =
        raw.orEmpty()
            .trim()
            .replace("\$\$", "$")
            .replace("\\/", "/")

    companion object {
        // Used when the concert notice converts to blank text.
        private val DEFAULT_NOTICE = "購買門票後會有客服聯絡及確認\n門票購買後會在門票出票後3日內會以順豐寄出，寄出前會拍照及通知\n所有門票均由賣家提供轉讓，門票寄出後3天內如收不到或有任何問題，請跟我們聯絡\n有票保障: 若商家在接單後違約無法提供票品（即跳票/跑票），tixhub會嘗試替換其他商家為您提供相同或更好權益的替代票品。\n如購買2-4張會提供連位\n如購買4張以上會盡量安排連位，最少是2連位\n門票出售不退不換，如演出取消，上限退票面價\n劃位節目；適合4歲或以上之人士。\n不論年齡；每張門票只供一人進場。入場時必需持有有效門票。1.2公尺以上憑票入場，1.2公尺以下謝絕入場\n持票人必須遵守場館之條例及規則，否則可能會被拒進場並不獲退款。\n場內禁止進食、拍攝、錄影及錄音\n是次演出的所有版權均屬主辦單位所擁有。"
    }
}
