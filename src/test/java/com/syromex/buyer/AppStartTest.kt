/*
 * Robolectric UI tests that launch MainActivity and drive it by visible text. StandInRule runs at
 * order 0, before the compose rule launches the activity at order 1. waitFor advances the main
 * looper's clock in 50 ms steps so the splash can finish, polling up to 20 s.
 */
package com.syromex.buyer

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.testing.StandInRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule(order = 0)
    val stubs = StandInRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * waitUntil throws once 20 s pass without the text appearing.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        // the splash keeps its minimum time on the main looper, whose clock runs only when idled
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startsOnHomeAfterSplash() {
        waitFor("首頁")
        waitFor("Buy Now  >")
        rule.onNodeWithText("搜尋演出").assertExists()
    }

    @Test
    fun bottomBarSwitchesTabsAndMessagesAsksForLogin() {
        waitFor("首頁")
        rule.onNodeWithContentDescription("popup", useUnmergedTree = true).performClick()
        waitFor("票價")
        rule.onNodeWithText("訂單").performClick()
        waitFor("登入後查看訂單")
        rule.onNodeWithText("我的").performClick()
        waitFor("未登入")
        // Without a login the messages tab shows a prompt, and its 去登入 button opens the login
        // form, recognised by the 電郵 field.
        rule.onNodeWithText("訊息").performClick()
        waitFor("登入後查看聊天記錄")
        rule.onNodeWithText("去登入").performClick()
        waitFor("電郵")
        rule.onNodeWithText("使用 Stagepass 帳號登入後即可查看訂單與通知。").assertExists()
    }
}
