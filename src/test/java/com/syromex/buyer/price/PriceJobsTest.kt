package com.syromex.buyer.price

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.MainActivity
import com.syromex.buyer.checkout.loginAndOrder
import com.syromex.buyer.testing.StandInRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The popup (PRICE) tab from MainActivity against the stand-in: search, pick a show, buy → seat confirm → cashier. */
@RunWith(AndroidJUnit4::class)
class PriceJobsTest {
    @get:Rule(order = 0) val stubs = StandInRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(20_000) {
        // the splash keeps its minimum time on the main looper, whose clock runs only when idled
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        cond()
    }
    private fun waitText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun popupTabSelectShowThenBuyOpensSeatConfirm() {
        waitText("popup")
        rule.onAllNodesWithText("popup").onFirst().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("星河")
        waitText("星河樂團 2026 巡迴演唱會")
        rule.onAllNodesWithText("星河樂團 2026 巡迴演唱會").onFirst().performClick()
        // First future date: three listings in stock, cheapest (HK$820) first.
        waitText("HK$820.00")
        rule.onAllNodesWithText("購買").onFirst().performClick()
        waitText("確認座位")
        waitText("港島票行 ★4.7")
        waitText("下一步")
        // Logged out, the cashier tells so and closes; once logged in, the same listing's cashier opens afresh.
        rule.onNodeWithText("下一步").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "登入已過期，請重新登入後再付款" }
        loginAndOrder(null)
        rule.onNodeWithText("下一步").performClick()
        waitText("立即支付")
    }
}
