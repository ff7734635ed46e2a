package com.syromex.buyer.home

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.MainActivity
import com.syromex.buyer.testing.StandInRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScratchDebugTest {
    @get:Rule(order = 0) val stubs = StandInRule()
    @get:Rule(order = 1) val coilReset = object : org.junit.rules.ExternalResource() { override fun before() { coil.Coil.reset() } }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun go() {
        val t0 = System.currentTimeMillis()
        runCatching { rule.waitUntil(20_000) { rule.onAllNodesWithText("首頁").fetchSemanticsNodes().isNotEmpty() } }
        println("SCRATCH home after " + (System.currentTimeMillis() - t0))
        runCatching { rule.waitUntil(20_000) { rule.onAllNodesWithText("Buy Now  >").fetchSemanticsNodes().isNotEmpty() } }
        println("SCRATCH buy after " + (System.currentTimeMillis() - t0))
    }
    @Test fun a() = go()
    @Test fun b() = go()
}
