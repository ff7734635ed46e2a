package com.syromex.buyer.show

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.MainActivity
import com.syromex.buyer.testing.StandInRule
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Show detail and news detail, from MainActivity (home → hot event) against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ShowJobsTest {
    @get:Rule(order = 0) val stubs = StandInRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    // Moves the main looper's clock on too (the splash waits on it).
    private fun waitText(text: String) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens 星河樂團 from the hot events and returns a scroller over its detail list. */
    private fun openStellar(): (String) -> Unit {
        val stellar = "星河樂團 | 星河樂團 2026 巡迴演唱會 香港站"
        waitText("Buy Now  >")
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(stellar))
        rule.onAllNodesWithText(stellar).onFirst().performClick()
        waitText("加入群組")
        // The detail page lies above the home tab, so its list is the last scrollable node.
        val list = rule.onAllNodes(hasScrollToNodeAction()).onLast()
        return { text -> list.performScrollToNode(hasText(text)) }
    }

    @Test
    fun detailShowsSectionsOpensTheMapAndASessionsTicketList() {
        val scrollTo = openStellar()
        scrollTo("演出介紹")
        scrollTo("幾點入場？")
        rule.onNodeWithText("幾點入場？").performClick()
        waitText("演出前一小時開放入場。")
        scrollTo("紅磡站 A1 出口步行約 5 分鐘。")
        var intent: Intent? = null
        // The venue map's picture above the button may load after the scroll and push the button off screen.
        rule.waitUntil(5_000) {
            scrollTo("打開 map")
            rule.onNodeWithText("打開 map").performClick()
            intent = shadowOf(rule.activity).nextStartedActivity; intent != null
        }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("https://maps.google.com/maps?q=22.3013,114.1822&z=15&output=embed", intent!!.dataString)
        scrollTo("演出場次")
        rule.onAllNodesWithText("購票").onFirst().performClick()
        // The ticket list resolved the session's ticket and asks for the quantity.
        waitText("購買數量")
    }

    @Test
    fun newsRowOpensTheArticleWithItsBlocksAndRelatedNews() {
        val scrollTo = openStellar()
        scrollTo("星河樂團宣布加開一場")
        rule.onNodeWithText("星河樂團宣布加開一場").performClick()
        waitText("主辦單位宣布加開第二晚演出，門票同步開售。")
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("更多最新消息"))
        waitText("加場海報")
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("星河樂團演唱會周邊公開"))
        rule.onAllNodesWithText("星河樂團演唱會周邊公開").onLast().performClick()
        waitText("周邊將於演出當日下午開始販售。")
    }
}
