/*
 * Builds the home screen's data from SiteApi and keeps it in memory for the life of this
 * repository. loadHome reuses the cached feed, or calls fetchHome, which runs the banner,
 * hot-event and more-event requests at once and tolerates each request failing on its own.
 * fetchHome also fills cachedMoreShows, which loadMoreShows then serves as a growing prefix,
 * refetching from offset 0 with a larger limit once the cache runs out.
 */
package com.syromex.buyer.data.repository

import com.syromex.buyer.data.remote.SiteApi
import com.syromex.buyer.data.remote.SiteConcertDto
import com.syromex.buyer.data.remote.SiteConfig
import java.io.IOException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class HomeRepository(private val siteApi: SiteApi) {

    @Volatile
    private var cachedFeed: HomeFeed? = null

    @Volatile
    private var cachedMoreShows: List<SiteConcertDto> = emptyList()

    fun peekHome(): HomeFeed? = cachedFeed

    suspend fun loadHome(): HomeFeed {
        // Once a feed is cached it is returned without refetching, and two callers racing before
        // the first write may each fetch.
        cachedFeed?.let { return it }
        val feed = fetchHome()
        cachedFeed = feed
        return feed
    }

    private suspend fun fetchHome(): HomeFeed = coroutineScope {
        val bannerJob = async {
            runCatching { siteApi.getHomepageBanner() }.getOrNull()
        }
        val hotJob = async {
            runCatching { siteApi.getHotEvents() }
        }
        val moreJob = async {
            runCatching { siteApi.getMoreEvents(limit = PAGE_SIZE, offset = 0) }
        }

        val banner = bannerJob.await()
        val bannerUrl = SiteConfig.absoluteUrl(banner?.banner_path)
            ?: SiteConfig.absoluteUrl(SiteConfig.FALLBACK_BANNER_PATH)
            ?: "https://www.showsite.example/"

        val hotEvents = hotJob.await().getOrNull()?.concerts ?: emptyList()
        val moreEvents = moreJob.await().getOrNull()?.concerts ?: emptyList()

        // Only failure or emptiness of both lists throws, and nothing is cached then, so the next
        // loadHome retries.
        if (hotEvents.isEmpty() && moreEvents.isEmpty()) {
            throw IOException("目前沒有網絡或暫時無法載入演出")
        }

        cachedMoreShows = moreEvents
        // hasMoreShows is true when the first page came back full, at PAGE_SIZE items or more.
        HomeFeed(
            bannerUrl = bannerUrl,
            hotEvents = hotEvents,
            moreShows = moreEvents.take(PAGE_SIZE),
            hasMoreShows = moreEvents.size >= PAGE_SIZE,
        )
    }

    suspend fun loadMoreShows(alreadyLoaded: Int): MoreShowsPage {
        // With 12 cached and 5 loaded, this returns the first 10 and hasMore is true. With 5
        // cached and 5 loaded, it falls through to a refetch with limit 10.
        if (cachedMoreShows.size > alreadyLoaded) {
            val slice = cachedMoreShows.take(alreadyLoaded + PAGE_SIZE)
            return MoreShowsPage(
                shows = slice,
                hasMore = cachedMoreShows.size > slice.size,
            )
        }
        // Unlike fetchHome, a failure here propagates to the caller.
        val res = siteApi.getMoreEvents(
            limit = alreadyLoaded + PAGE_SIZE,
            offset = 0,
        )
        val all = res.concerts ?: emptyList()
        cachedMoreShows = all
        val list = all.take(alreadyLoaded + PAGE_SIZE)
        // A response that fills its whole limit, such as 10 of 10, is treated as having more.
        return MoreShowsPage(
            shows = list,
            hasMore = all.size > list.size || all.size >= alreadyLoaded + PAGE_SIZE,
        )
    }

    suspend fun loadHotSearches(): List<SiteConcertDto> =
        siteApi.getSearchData().concerts ?: emptyList()

    suspend fun searchConcerts(keyword: String): List<SiteConcertDto> =
        siteApi.searchConcerts(keyword = keyword.trim()).concerts ?: emptyList()

    suspend fun listShows(
        region: String? = null,
        datePreset: String = "all",
        category: String? = null,
        keyword: String? = null,
    ): List<SiteConcertDto> {
        // Blank or "all" sends no filter.
        val regionFilter = when {
            region.isNullOrBlank() || region == "all" -> null
            else -> region
        }
        val categoryFilter = when {
            category.isNullOrBlank() || category == "all" -> null
            else -> category
        }
        val resp = siteApi.getShowList(
            regions = regionFilter,
            date = datePreset.ifBlank { "all" },
            categories = categoryFilter,
            keyword = keyword?.trim()?.takeIf { it.isNotEmpty() },
        )
        // Items returned alongside a failed status are still used.
        if (!resp.success && resp.items.isNullOrEmpty()) {
            throw IOException("載入演唱會失敗")
        }
        return (resp.items ?: emptyList()).map { it.toConcert() }
    }

    companion object {
        const val PAGE_SIZE = 5
    }
}
