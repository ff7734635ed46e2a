package com.syromex.buyer.messages

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.MainActivity
import com.syromex.buyer.testing.StandInRule
import com.syromex.stubs.BuyerRoutes
import com.syromex.stubs.Message
import com.syromex.stubs.StandIn
import com.syromex.stubs.Store
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The MESSAGES tab from MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class MessagesJobsTest {
    @get:Rule(order = 0) val stubs = StandInRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    // Lets the main looper (view models, the splash's delay) run while waiting.
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        cond()
    }
    private fun waitText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    // Lines from the support staff (sender 0) in the buyer's support conversation, put straight into the stand-in.
    private fun staffSays(lines: List<String>) = StandIn.withStore { s ->
        val c = BuyerRoutes.supportConversation(s, s.account(StandInRule.EMAIL)!!)
        lines.forEach { s.messages += Message(s.id(), c.id, 0, "text", it, Store.now()) }
    }
    private fun staffLinesRead() = StandIn.withStore { s -> s.messages.none { it.senderId == 0L && !it.readByBuyer } }

    @Test
    fun loginPromptSupportThreadSendAndUnreadList() {
        waitText("首頁")
        rule.onNodeWithText("訊息").performClick()
        waitText("登入後查看聊天記錄")
        rule.onNodeWithText("去登入").performClick()
        rule.onNode(hasText("電郵") and hasSetTextAction()).performTextInput(StandInRule.EMAIL)
        rule.onNode(hasText("密碼") and hasSetTextAction()).performTextInput(StandInRule.PASSWORD)
        rule.onAllNodesWithText("登入").onLast().performClick()
        waitText("暫時沒有聊天記錄")

        // A welcome line, so the test can wait for the opened thread's mark-read call; a later one would
        // mark the messages put in below as read.
        staffSays(listOf("歡迎"))
        rule.onNodeWithContentDescription("聯繫客服").performClick()
        waitFor { staffLinesRead() }
        waitText("官方客服")
        rule.onNodeWithText("首頁").assertDoesNotExist() // the bottom bar hides while a thread is open
        rule.onNode(hasSetTextAction()).performTextInput("想問門票")
        rule.onNodeWithContentDescription("發送").performClick()
        waitFor { StandIn.withStore { s -> s.messages.any { it.content == "想問門票" } } }
        waitFor { rule.onAllNodesWithText("想問門票").fetchSemanticsNodes().size == 1 } // draft cleared, bubble shown

        staffSays(List(99) { "舊訊息" } + "你好，有什麼可以幫你？")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitText("你好，有什麼可以幫你？")
        rule.onNodeWithText("首頁").assertExists()
        waitText("99+")

        rule.onNodeWithText("官方客服").performClick()
        waitFor { staffLinesRead() } // marked read
        rule.onNodeWithText("99+").assertDoesNotExist()
        waitText("你好，有什麼可以幫你？") // newest bubble, scrolled into view
    }
}
