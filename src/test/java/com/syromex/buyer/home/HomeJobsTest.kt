/*
 * Drives MainActivity through Compose semantics under Robolectric, with StandInRule supplying the
 * data, to exercise the home feed, search, the concert list and the venue page end to end. Each
 * test first waits for the home screen's buy-now text, then clicks by visible text and waits for
 * the text it expects next. The wait helpers step the paused main looper by 50 ms on every poll so
 * delayed work, such as the splash delay and coroutines posted to the main thread, gets to run.
 * The venue test leaves the semantics tree to find the WebView in the view hierarchy and drives
 * its Robolectric shadow directly.
 */
package com.syromex.buyer.home

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.MainActivity
import com.syromex.buyer.testing.StandInRule
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The home, search, concerts and venues jobs, from MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class HomeJobsTest {
    /**
     * The lower order makes StandInRule the outer rule, so its setup runs before MainActivity
     * launches and its teardown runs after the activity closes.
     */
    @get:Rule(order = 0) val stubs = StandInRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reports existence without asserting, so it can be polled inside waitUntil or negated with
     * assertTrue. With substring false the whole text of a node must match.
     */
    private fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    // Moves the looper clock on too, so the splash's minimum-time delay passes in a warm JVM.
    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        has(text, substring)
    }

    /**
     * This text shows only once the splash is gone and the home screen is composed, so every test
     * uses it as its starting point.
     */
    private fun home() = waitText("Buy Now  >")

    /** Scrolls the home list until [text] is in it (lazy items off screen are not composed). */
    private fun scrollTo(text: String) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // performScrollToNode throws while no scrollable container or no matching item exists yet,
        // so runCatching turns that into false and waitUntil keeps polling as the list loads.
        runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
    }

    @Test
    fun homeFeedShowsBannerHotAndMoreShowsLoadsMoreAndOpensMessages() {
        home()
        scrollTo("熱門演出")
        assertTrue(has("林曉晴 | 林曉晴 Fan Meeting 澳門站"))
        // More shows come by date, five a page: the sixth (+60 days) needs a load-more.
        assertTrue(!has("Bangkok Beats", substring = true))
        scrollTo("載入更多")
        rule.onNodeWithText("載入更多").performClick()
        scrollTo("曼谷節拍 | Bangkok Beats Live")
        // After the sixth show arrives the button goes away, so no further page is offered.
        rule.waitUntil(10_000) { !has("載入更多") }
        // Logged out, the messages button asks for login.
        scrollTo("通知")
        rule.onNodeWithText("通知").performClick()
        // The email field belongs to the login screen that the messages button opens for a
        // logged-out user.
        waitText("電郵")
    }

    @Test
    fun searchShowsHotKeywordsFindsShowsAndOpensOne() {
        home()
        // Picking a hot keyword fills the search field and runs the search, so the full show title
        // must appear.
        rule.onNodeWithText("搜尋演出").performClick()
        waitText("曼谷節拍")
        rule.onNodeWithText("曼谷節拍").performClick()
        waitText("曼谷節拍 | Bangkok Beats Live")
        val field = rule.onNode(hasSetTextAction())
        field.performTextReplacement("首爾")
        waitText("Seoul Wave | Seoul Wave Festival 2026")
        // A single space counts as a blank keyword: the results are cleared and the hot keywords
        // come back.
        field.performTextReplacement(" ")
        waitText("熱門搜尋")
        assertTrue(!has("Seoul Wave | Seoul Wave Festival 2026"))
        field.performTextReplacement("Seoul")
        waitText("Seoul Wave | Seoul Wave Festival 2026")
        rule.onNodeWithText("Seoul Wave | Seoul Wave Festival 2026").performClick()
        waitText("Seoul Wave Festival 2026")
    }

    @Test
    fun concertsListFiltersByChipsAndKeywordAndOpensAShow() {
        home()
        rule.onNodeWithText("演唱會").performClick()
        // The count line moves from 6 to 2 to 1 as the region chip and then the category are
        // applied.
        waitText("共 6 場演出")
        rule.onNodeWithText("香港").performClick()
        waitText("共 2 場演出")
        rule.onNodeWithText("類別").performClick()
        rule.onNodeWithText("音樂會").performClick()
        waitText("共 1 場演出")
        val field = rule.onNode(hasSetTextAction())
        field.performTextReplacement("沒有這場")
        waitText("暫無符合條件的演出")
        // Clearing the keyword restores the single match, so the chip filters stay applied while
        // the keyword changes.
        field.performTextReplacement("")
        waitText("北風弦樂團 | 北風弦樂團 經典之夜")
        rule.onNodeWithText("北風弦樂團 | 北風弦樂團 經典之夜").performClick()
        waitText("北風弦樂團 經典之夜")
    }

    @Test
    fun venuesListOpensTheVenuePageWithTheChromeHidden() {
        home()
        // This text appears on more than one node, so the first is taken.
        rule.onAllNodesWithText("場館").onFirst().performClick()
        waitText("啟德主場館")
        assertTrue(has("容量 12,500"))
        rule.onNodeWithText("紅磡香港體育館").performClick()
        rule.waitForIdle()
        // The WebView sits in an AndroidView outside the semantics tree, so it is found by walking
        // the view hierarchy.
        val webView = findWebView(rule.activity.window.decorView)!!
        val shadow = shadowOf(webView)
        assertEquals("https://www.event-portal.example/venues/hong-kong-coliseum/", shadow.lastLoadedUrl)
        // Robolectric does not finish page loads, so onPageFinished is called by hand; the client
        // then evaluates a script carrying the marker checked next.
        shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
        assertTrue(shadow.lastEvaluatedJavascript.contains("tbn-app-hide-chrome"))
        rule.onNodeWithContentDescription("返回").performClick()
        waitText("啟德主場館")
    }

    /**
     * Depth first in child order, returning the first WebView found, or null when there is none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
