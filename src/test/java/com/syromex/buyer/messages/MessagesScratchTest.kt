package com.syromex.buyer.messages

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.MainActivity
import com.syromex.buyer.testing.StandInRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MessagesScratchTest {
    @get:Rule(order = 0) val stubs = StandInRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    @Test fun dump() {
        repeat(5) { Thread.sleep(1000); rule.mainClock.advanceTimeBy(1000); rule.waitForIdle() }
        println("SCRATCHDUMP\n" + rule.onRoot().printToString(maxDepth = 4))
    }
}
