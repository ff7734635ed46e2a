/*
 * Runs ShowDetailRepository against the seeded servers. Its SiteApi is a real SiteClient wrapped
 * so that every successful getHtml records its URL, and its NewsApi comes from ApiClient. The
 * tests check the map link's order of fallbacks, the default notice, that the show's HTML page is
 * fetched only when the JSON lacks fields, and the message for a missing news article. The fetched
 * list lives on the test instance, and JUnit makes a new instance for each test, so every test
 * starts with no recorded fetches.
 */
package com.syromex.buyer.show

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.checkout.until
import com.syromex.buyer.data.remote.ApiClient
import com.syromex.buyer.data.remote.NewsApi
import com.syromex.buyer.data.remote.SiteApi
import com.syromex.buyer.data.remote.SiteClient
import com.syromex.buyer.data.repository.ShowDetail
import com.syromex.buyer.data.repository.ShowDetailRepository
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.ui.show.NewsDetailViewModel
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** ShowDetailRepository's rules against the stand-in; page fetches are counted on the way. */
@RunWith(AndroidJUnit4::class)
class ShowRulesTest {
    @get:Rule val stubs = StandInRule()

    private val fetched = mutableListOf<String>()
    /**
     * The repository is built on first use, within the test body.
     */
    private val repo by lazy {
        val app = ApplicationProvider.getApplicationContext<BuyerApplication>()
        val site = SiteClient.create()
        ShowDetailRepository(
            object : SiteApi by site {
                // Only getHtml is overridden; every other SiteApi call goes straight to the real
                // client. A URL is recorded only after its fetch returns, so a failing fetch
                // leaves no entry.
                override suspend fun getHtml(url: String) = site.getHtml(url).also { fetched += url }
            },
            ApiClient.create(app.sessionStore).create(NewsApi::class.java),
        )
    }

    /**
     * The slug is turned into the page path "/slug.html" that repo.load takes, for example
     * "/north-wind-strings.html".
     */
    private fun load(pageUrl: String, id: String): ShowDetail = runBlocking { repo.load("/$pageUrl.html", id, null, "") }

    /**
     * The expected map URL for a query, built the same way for coordinates, a page embed or an
     * encoded address.
     */
    private fun embed(q: String) = "https://maps.google.com/maps?q=$q&z=15&output=embed"

    @Test
    fun mapLinkUsesCoordinatesThenThePageEmbedThenTheAddress() {
        // 201's JSON carries coordinates, which take precedence over the other sources.
        assertEquals(embed("22.3013,114.1822"), load("stellar-band-hk-2026", "201").mapEmbedUrl)
        // 202's JSON has no coordinates: the page's iframe src, with &amp; decoded.
        assertEquals(embed("22.145,113.554"), load("lin-xiaoqing-fanmeet-macau", "202").mapEmbedUrl)
        // 203 has neither coordinates nor a page map: a search for the address.
        assertEquals(embed(URLEncoder.encode("香港九龍尖沙咀梳士巴利道10號", "UTF-8")), load("north-wind-strings", "203").mapEmbedUrl)
    }

    @Test
    fun emptyNoticeFallsBackToTheDefaultNotice() {
        val own = load("stellar-band-hk-2026", "201")
        assertTrue(own.notice.startsWith("每人限購 6 張。"))
        // A show's own notice comes with its images; the one for 201 ends in
        // notices/stellar-seat.webp.
        assertTrue(own.noticeImages.first().endsWith("notices/stellar-seat.webp"))
        assertTrue(load("north-wind-strings", "203").notice.startsWith("購買門票後會有客服聯絡及確認\n"))
    }

    @Test
    fun pageExtrasAreFetchedOnlyWhenTheJsonLacksThem() {
        assertEquals("https://chat.whatsapp.com/StellarBandHK", load("stellar-band-hk-2026", "201").whatsappUrl)
        // 201's JSON had the WhatsApp link, so no page was fetched.
        assertEquals(emptyList<String>(), fetched)
        val lin = load("lin-xiaoqing-fanmeet-macau", "202")
        // 202 lacks the extras, so exactly one page is fetched, at the site's absolute URL, and
        // the link and images below come from it.
        assertEquals(listOf("https://www.tixhub.example/lin-xiaoqing-fanmeet-macau.html"), fetched)
        assertEquals("https://chat.whatsapp.com/LinFanmeetMO", lin.whatsappUrl)
        assertTrue(lin.posterUrl!!.endsWith("lin-xiaoqing-fanmeet-macau-top_cover.webp"))
        assertTrue(lin.backgroundUrl!!.endsWith("lin-xiaoqing-fanmeet-macau-top_background.webp"))
    }

    @Test
    fun aWithdrawnArticleShowsTheServersMessage() {
        val vm = NewsDetailViewModel(repo, "withdrawn-article")
        // until is the shared polling helper from the checkout tests; it waits for the view
        // model's background load to finish.
        until { !vm.uiState.value.isLoading }
        assertEquals("找不到此消息", vm.uiState.value.errorMessage)
    }
}
