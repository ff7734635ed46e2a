/*
 * Checks the rules under the home screens directly against HomeMockData, HomeViewModel, the
 * application's homeRepository and HomeScreen, with StandInRule providing the data. The search
 * test steps the paused main looper by exact amounts so the debounce window can be traced to the
 * millisecond. waitFor mixes looper idling with real sleeps for work that finishes off the main
 * thread. The error test empties the show list in the StandIn store to reach the failure path,
 * then restores it before pressing retry.
 */
package com.syromex.buyer.home

import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.ui.home.HomeCategoryAction
import com.syromex.buyer.ui.home.HomeMockData
import com.syromex.buyer.ui.home.HomeScreen
import com.syromex.buyer.ui.home.HomeViewModel
import com.syromex.stubs.Show
import com.syromex.stubs.StandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules the home jobs rest on: category actions, search debounce, filters, paging, errors. */
@RunWith(AndroidJUnit4::class)
class HomeRulesTest {
    @get:Rule(order = 0) val stubs = StandInRule()
    /**
     * No activity is needed because the error test sets HomeScreen as content itself.
     */
    @get:Rule(order = 1) val rule = createComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<BuyerApplication>()
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun idle(ms: Long) = looper.idleFor(Duration.ofMillis(ms))

    private fun waitFor(cond: () -> Boolean) {
        // Up to 1000 rounds of about 10 ms each, so roughly ten seconds of real time before
        // failing. idle runs only tasks already due and does not move the clock.
        repeat(1000) { if (cond()) return; looper.idle(); Thread.sleep(10) }
        throw AssertionError("condition not met")
    }

    private fun scrollTo(text: String) = rule.waitUntil(20_000) {
        idle(50)
        runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
    }

    @Test
    fun categoryTitlesMapToTheirActionsAndUnknownFallsBackToConcerts() {
        assertEquals(
            listOf(HomeCategoryAction.CONCERTS, HomeCategoryAction.VENUES, HomeCategoryAction.REQUEST_TICKET, HomeCategoryAction.POPUP),
            HomeMockData.getCategories().map { HomeMockData.actionOf(it.title) },
        )
        // The trailing space keeps this from matching the venues title, so title matching is exact
        // and any unmatched title falls back to CONCERTS.
        assertEquals(HomeCategoryAction.CONCERTS, HomeMockData.actionOf("場館 "))
    }

    @Test
    fun searchWaitsForTypingToPauseAndABlankKeywordClears() {
        val vm = HomeViewModel(app.homeRepository)
        val state = { vm.uiState.value }
        vm.openSearch()
        vm.onSearchKeywordChange("星")
        idle(200)
        vm.onSearchKeywordChange("Seoul")
        // Trace: "星" at 0 ms, "Seoul" at 200 ms. The search for "星" would have fired at 300 ms but
        // was cancelled at 200, so at 350 ms nothing is loading.
        idle(150) // 350 ms after "星": that search was cancelled
        assertFalse(state().isSearchLoading)
        idle(150) // 300 ms after "Seoul"
        assertTrue(state().isSearchLoading)
        waitFor { !state().isSearchLoading }
        // Only show 204 matches the keyword.
        assertEquals(listOf("204"), state().searchResults.map { it.idText })

        vm.onSearchKeywordChange("Seoul ")
        vm.onSearchKeywordChange("  ")
        // A blank keyword clears the results at once, before the looper runs anything.
        assertTrue(state().searchResults.isEmpty())
        idle(400) // the pending search was dropped too
        assertFalse(state().isSearchLoading)
        assertTrue(state().searchResults.isEmpty())
        assertNull(state().searchError)
    }

    @Test
    fun showListSendsAllAndBlankFiltersAsNoFilter() = runBlocking {
        val repo = app.homeRepository
        // "all" and a blank keyword both count as no filter, giving all six shows.
        assertEquals(6, repo.listShows("all", "all", "all", " ").size)
        // Sorted because the order of the two Hong Kong shows is not asserted.
        assertEquals(listOf("201", "203"), repo.listShows("hk", "all", "all", "").map { it.idText }.sorted())
        // An empty region and a null keyword are treated like "all", leaving only the category
        // filter.
        assertEquals(listOf("203"), repo.listShows("", "all", "music", null).map { it.idText })
    }

    @Test
    fun loadMoreKeepsTheLoadedShowsAndStopsAtTheEnd() {
        val vm = HomeViewModel(app.homeRepository)
        val state = { vm.uiState.value }
        // The first feed load starts when the view model is created.
        waitFor { !state().isLoading }
        val first = state().moreShows.map { it.idText }
        assertEquals(5, first.size)
        assertTrue(state().hasMoreShows)
        vm.loadMore()
        waitFor { !state().isLoadingMore }
        // The next page is appended after the first five rather than replacing them.
        assertEquals(first + "206", state().moreShows.map { it.idText })
        assertFalse(state().hasMoreShows)
        vm.loadMore()
        // With no more shows, loadMore starts no load, which is checked before the looper runs.
        assertFalse(state().isLoadingMore)
    }

    @Test
    fun feedErrorShowsARetryThatLoadsTheFeed() {
        @Suppress("UNCHECKED_CAST")
        val shows = StandIn.withStore { it.seed.shows } as MutableList<Show>
        // Copied before clearing, because the list is emptied in place.
        val saved = shows.toList()
        shows.clear()
        rule.setContent { HomeScreen(0, {}, {}, {}, {}) }
        // With no shows the feed load fails, and the screen shows the offline message together
        // with a retry button.
        scrollTo("目前沒有網絡，連線後即可載入主站演出")
        // Restored before retry so that the retried load succeeds.
        shows.addAll(saved)
        rule.onNodeWithText("重試").performClick()
        scrollTo("熱門演出")
        assertTrue(rule.onAllNodesWithText("重試").fetchSemanticsNodes().isEmpty())
    }
}
