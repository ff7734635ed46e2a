package com.syromex.buyer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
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

    @Test
    fun startsOnHomeAfterSplash() {
        rule.waitUntil(20_000) { rule.onAllNodesWithText("首頁").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("首頁").assertExists()
    }
}
