// Stand-in for the app's remote servers (stubs/), for the tests and the start command: the public
// catalogue side: ticket API (popup catalogue, inventory, checkout pricing), the site API
// (banner, hot/more events, search, show list, concert page JSON), the concert HTML pages, images,
// pay pages, and the update manifest with its APK-shaped download.
package com.syromex.stubs

import java.io.ByteArrayOutputStream
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.util.Base64
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Builds canned JSON, HTML, PNG and ZIP responses from the Store's seed data, using routes matched
 * by method, host group and path pattern. The routes in `all` cover four areas: the ticket API
 * (catalogue, inventory filtered by event time, and pricing handed to Store.pricing); a site
 * endpoint that branches on its action query parameter; a filtered show list; and an update
 * manifest whose download is a ZIP built lazily on first use from a fixed random seed, so its
 * bytes never change. Site listings include only shows whose last session is after the current
 * time, sorted by first session. When an offset and page size still fall short of the total, the
 * listing sets has_more. For GET requests, `fallback` answers the page, files and pay groups by
 * path shape, and returns null for any other method or group.
 */
object CatalogRoutes {
    private fun api(method: String, pattern: String, handle: Call.() -> Any?) = Route(method, "api", pattern, handle)

    /** A 1x1 PNG for every image path. */
    private val png: ByteArray = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")

    /** An APK-shaped file: a ZIP ("PK" header) of just over 1,000,000 bytes. */
    private val apk: ByteArray by lazy {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml")); zip.write("<manifest package=\"com.syromex.buyer\"/>".toByteArray())
            zip.putNextEntry(ZipEntry("classes.dex")); zip.write(ByteArray(1_050_000).also { Random(11).nextBytes(it) })
        }
        out.toByteArray()
    }

    // ── JSON shapes ──
    private fun popupTicket(s: Store, t: Ticket) = linkedMapOf("id" to t.id, "artist" to t.artist, "title" to t.title, "venue" to t.venue,
        "city" to t.city, "eventTime" to s.ticketTimes(t).joinToString(",") { it.format(Store.eventFormat) }, "coverImage" to t.cover,
        "eventUrl" to t.eventUrl, "seatMapSvg" to t.svg, "performanceContent" to t.content, "purchaseNotice" to t.notice,
        "priceOptions" to t.priceOptions, "isPresale" to if (t.presale) 1 else 0)

    private fun inventory(s: Store, i: Inv) = linkedMapOf("id" to i.id, "inventoryName" to i.name, "quantity" to i.qty, "ticketType" to i.type,
        "price" to i.price, "ticketIssuanceTime" to i.issuance, "connectedSeating" to i.connected, "seatRestriction" to i.restriction,
        "viewInfo" to i.view, "area" to i.area, "zone" to i.zone, "rowInfo" to i.row, "seatInfo" to i.seat, "seatArea" to i.seatArea,
        "eventTime" to s.invTime(i)?.format(Store.eventFormat), "storeName" to i.store, "sellerRating" to i.rating,
        "seatMode" to if (i.seat?.contains("隨機") == true) "random" else "fixed", "deliveryMethod" to i.delivery)

    private fun concert(s: Store, sh: Show): Map<String, Any?> {
        val times = s.showTimes(sh)
        return linkedMapOf("id" to sh.id, "name" to sh.artist, "concert_name" to sh.title, "page_url" to sh.pageUrl,
            "homepage_cover_image" to sh.cover, "venue" to sh.venue, "location" to sh.location,
            "begin_time" to times.first().format(Store.siteFormat), "end_time" to times.last().format(Store.siteFormat),
            "begin_time_raw" to times.first().format(Store.siteFormat), "end_time_raw" to times.last().format(Store.siteFormat),
            "is_prebooking" to if (sh.prebooking) 1 else 0)
    }

    private fun concerts(list: List<Map<String, Any?>>, total: Int, hasMore: Boolean) =
        linkedMapOf("success" to true, "concerts" to list, "total" to total, "count" to list.size, "has_more" to hasMore)

    private fun upcoming(s: Store) = s.seed.shows.filter { s.showTimes(it).last().isAfter(LocalDateTime.now()) }
        .sortedBy { s.showTimes(it).first() }

    private fun matches(sh: Show, keyword: String) =
        listOf(sh.artist, sh.title, sh.venue, sh.location, sh.pageUrl).any { it.contains(keyword, ignoreCase = true) }

    private fun buyLink(sh: Show) = when {
        sh.ticketId != null -> "https://shop.example/buyer/tickets/${sh.ticketId}"
        sh.buyerPath != null -> "/buyer/tickets/p/${sh.buyerPath}"
        else -> "#"
    }

    private fun concertPage(s: Store, sh: Show): Map<String, Any?> {
        val img = "uploads/concerts/${sh.pageUrl}"
        val full = !sh.pageExtras // with pageExtras the images, WhatsApp link and map are on the HTML page only
        return linkedMapOf("id" to sh.id, "name" to sh.artist, "concert_name" to sh.title, "concert_introduction" to sh.intro,
            "celebrity_profile" to sh.profile, "venue" to sh.venue, "location" to sh.location, "general_title" to sh.title,
            "all_prices" to sh.prices, "concert_notice" to sh.notice,
            "qa_data" to sh.faq.map { linkedMapOf("q" to it.q, "a" to it.a) }, "news_data" to emptyList<Any>(),
            "song_list" to sh.songs, "history_data" to "[]",
            "sessions" to s.showTimes(sh).map { linkedMapOf("date_time" to it.format(Store.eventFormat), "price" to sh.prices, "buttons_link" to buyLink(sh)) },
            "right_links" to sh.links.map { linkedMapOf("name" to it.name, "url" to it.url) }, "bottom_links" to "[]",
            "page_url" to sh.pageUrl, "begin_time" to s.showTimes(sh).first().format(Store.siteFormat),
            "end_time" to s.showTimes(sh).last().format(Store.siteFormat), "homepage_cover_image" to sh.cover,
            "top_cover" to if (full) "$img-top_cover.webp" else null, "top_background" to if (full) "$img-top_background.webp" else null,
            "tip_cover" to "$img-tip.webp", "concert_map" to "$img-map.webp", "celebrity_profile_image" to "$img-artist.webp",
            "ticket_button_link" to buyLink(sh).takeIf { it != "#" }, "whatsapplink" to if (full) sh.whatsapp else null,
            "is_prebooking" to if (sh.prebooking) 1 else 0, "venue_source_name" to sh.venue, "venue_full_name" to sh.venue,
            "venue_address" to sh.address, "venue_lat" to if (full) sh.lat else null, "venue_lng" to if (full) sh.lng else null,
            "venue_place_id" to null, "venue_id" to null,
            "transport_data" to sh.transport.map { linkedMapOf("title" to it.title, "content" to it.content) })
    }

    private fun concertHtml(sh: Show): String {
        val img = "uploads/concerts/${sh.pageUrl}"
        val map = if (sh.lat != null && sh.lng != null) """<iframe src="https://maps.google.com/maps?q=${sh.lat},${sh.lng}&amp;z=15&amp;output=embed"></iframe>""" else ""
        val wa = sh.whatsapp?.let { """<a class="btn-whatsapp-pulse" href="$it">WhatsApp</a>""" }.orEmpty()
        return """<!DOCTYPE html><html><head><meta charset="utf-8"><title>${sh.title}</title></head><body>
            |<div class="page-title-area" data-background="$img-top_background.webp"><h1>${sh.title}</h1></div>
            |<div class="ms-event3-img"><img src="$img-top_cover.webp" alt="${sh.artist}"></div>
            |<p>${sh.venue}</p>$wa$map</body></html>""".trimMargin()
    }

    /** weekend / 7d / 30d: some session falls in that window from today. */
    private fun inDateWindow(s: Store, sh: Show, preset: String?): Boolean {
        val dates = s.showTimes(sh).map { it.toLocalDate() }
        return when (preset) {
            "weekend" -> {
                val sunday = generateSequence(s.today) { it.plusDays(1) }.first { it.dayOfWeek == DayOfWeek.SUNDAY }
                dates.any { !it.isBefore(s.today) && !it.isAfter(sunday) && it.dayOfWeek in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY) }
            }
            "7d" -> dates.any { !it.isBefore(s.today) && !it.isAfter(s.today.plusDays(7)) }
            "30d" -> dates.any { !it.isBefore(s.today) && !it.isAfter(s.today.plusDays(30)) }
            else -> true
        }
    }

    private fun Call.site(): Any = when (req.q("action")) {
        "get_homepage_banner" -> linkedMapOf("success" to true, "banner_path" to store.seed.bannerPath)
        "get_hot_events" -> {
            val hot = upcoming(store).filter { it.hot }
            val offset = req.q("offset")?.toIntOrNull() ?: 0
            val page = hot.drop(offset).take(10)
            concerts(page.map { concert(store, it) }, hot.size, offset + page.size < hot.size)
        }
        "get_more_events" -> {
            val all = upcoming(store)
            val offset = req.q("offset")?.toIntOrNull() ?: 0
            val page = all.drop(offset).take(req.q("limit")?.toIntOrNull() ?: 5)
            concerts(page.map { concert(store, it) }, all.size, offset + page.size < all.size)
        }
        "get_search_data" -> upcoming(store).filter { it.popular }.let { l -> concerts(l.map { concert(store, it) }, l.size, false) }
        "search" -> {
            val keyword = req.q("keyword")?.trim().orEmpty()
            val found = if (keyword.isEmpty()) emptyList() else upcoming(store).filter { matches(it, keyword) }
            concerts(found.map { concert(store, it) }, found.size, false)
        }
        "get_concert_page_i18n" -> {
            val page = req.q("page_url")?.trim()?.trim('/')?.removeSuffix(".html")
            val sh = store.seed.shows.firstOrNull { (req.q("id") != null && it.id.toString() == req.q("id")) || (page != null && it.pageUrl == page) }
            if (sh == null) linkedMapOf("success" to false, "message" to "找不到此演出")
            else linkedMapOf("success" to true, "data" to concertPage(store, sh))
        }
        else -> throw Fail(400, "unknown action ${req.q("action")}")
    }

    val all: List<Route> = listOf(
        // ── Ticket API (https://buy.vendor.example/prod-api/) ──
        api("GET", "tickets/public/popup-catalog") { store.seed.tickets.map { popupTicket(store, it) } },
        api("GET", "tickets/public/by-buyer-path/{slug}") {
            val t = store.seed.tickets.firstOrNull { it.buyerPath == p("slug") } ?: throw Fail(404, "找不到對應購票頁")
            linkedMapOf("ticketId" to t.id, "buyerPathSlug" to t.buyerPath)
        },
        api("GET", "tickets/public/{ticketId}/inventory") {
            val t = store.ticket(p("ticketId")) ?: throw Fail(404, "找不到票務資訊")
            val wanted = req.q("eventTime")
            val rows = store.seed.inventory.filter { it.ticketId == t.id && (wanted == null || Store.sameEvent(store.invTime(it), wanted)) }
            linkedMapOf("ticket" to popupTicket(store, t), "inventory" to rows.map { inventory(store, it) })
        },
        api("GET", "tickets/public/{ticketId}/checkout-pricing") {
            val t = store.ticket(p("ticketId")) ?: throw Fail(404, "找不到票務資訊")
            val i = store.inv(req.q("seatCategoryId"))?.takeIf { it.ticketId == t.id } ?: throw Fail(404, "找不到對應庫存")
            store.pricing(t, i, req.q("quantity")?.toIntOrNull() ?: 1, req.q("deliveryMethod"), req.q("isVip") == "true", req.q("promotionCode"))
        },

        // ── Site API (https://www.eventsite.example/) ──
        Route("GET", "site", "p/ajax.php") { site() },
        Route("GET", "site", "show/api/list.php") {
            val regions = req.q("regions")?.split(',')?.map { it.trim() }?.toSet()
            val categories = req.q("categories")?.split(',')?.map { it.trim() }?.toSet()
            val keyword = req.q("q")?.trim()
            val shows = upcoming(store).filter { sh ->
                (regions == null || sh.region in regions) && (categories == null || sh.category in categories) &&
                    inDateWindow(store, sh, req.q("date")) && (keyword.isNullOrEmpty() || matches(sh, keyword))
            }
            linkedMapOf("success" to true, "total" to shows.size, "items" to shows.map { sh ->
                val times = store.showTimes(sh)
                linkedMapOf("id" to sh.id, "title" to sh.title, "name" to sh.artist, "concert_name" to sh.title, "venue" to sh.venue,
                    "location" to sh.location, "begin_time" to times.first().format(Store.siteFormat), "end_time" to times.last().format(Store.siteFormat),
                    "date_badge" to "${times.first().monthValue}/${times.first().dayOfMonth}", "is_popular" to if (sh.popular) 1 else 0,
                    "cover_url" to "/uploads/${sh.cover}", "detail_url" to "/${sh.pageUrl}.html", "region_code" to sh.region)
            })
        },

        // ── Update manifest and download (https://www.buyer-updates.example/p/...) ──
        Route("GET", "update", "p/android-version.php") {
            val v = store.latestVersion
            linkedMapOf("versionCode" to v.versionCode, "versionName" to v.versionName,
                "downloadUrl" to "https://www.buyer-updates.example/p/download-android.php", "notes" to v.notes, "force" to v.force)
        },
        Route("GET", "update", "p/download-android.php") { Res(200, "application/vnd.android.package-archive", apk) },
    )

    /** Hosts answered by path shape rather than by a fixed route: concert pages, images, pay pages. */
    fun fallback(group: String, req: Req, store: Store): Res? {
        val path = req.path.joinToString("/")
        if (req.method != "GET") return null
        return when (group) {
            "page" -> {
                val sh = store.seed.shows.firstOrNull { "${it.pageUrl}.html" == path } ?: return Res.html("<h1>404</h1>", 404)
                Res.html(concertHtml(sh))
            }
            "files" -> if (req.path.firstOrNull() == "venues") Res.html("<html><body><main class=\"venue-detail-page\"><h1>${req.path.getOrNull(1)}</h1></main></body></html>")
            else Res(200, "image/png", png)
            "pay" -> Res.html("<html><body><h1>付款頁（stand-in）</h1><p>訂單 ${req.q("orderId").orEmpty()} 等待付款。</p></body></html>")
            else -> null
        }
    }
}
