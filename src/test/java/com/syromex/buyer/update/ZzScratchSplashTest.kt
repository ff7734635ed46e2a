package com.syromex.buyer.update

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.MainActivity
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.ui.splash.SplashViewModel
import com.syromex.buyer.ui.splash.SplashViewModelFactory
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ZzScratchSplashTest {
    @get:Rule(order = 0) val stubs = StandInRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun go() {
        val t0 = System.currentTimeMillis()
        var vm: SplashViewModel? = null
        rule.activityRule.scenario.onActivity { vm = ViewModelProvider(it.viewModelStore, SplashViewModelFactory(it.application as BuyerApplication))[SplashViewModel::class.java] }
        repeat(60) { i ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(100)
            val home = rule.onAllNodesWithText("首頁").fetchSemanticsNodes().isNotEmpty()
            if (i % 5 == 0 || home) println("ZZSCRATCH $i progress=${vm!!.uiState.value} home=$home t=${System.currentTimeMillis() - t0} clock=${android.os.SystemClock.uptimeMillis()}")
            if (home) return
        }
        val threads = Thread.getAllStackTraces().filter { it.key.name.contains("main", true) || it.key.name.contains("coil", true) || it.key.name.contains("IO", false) }
        threads.forEach { (t, st) -> println("ZZTHREAD ${t.name}\n  " + st.take(25).joinToString("\n  ")) }
    }
    @Test fun a() = go()
    @Test fun b() = go()
}
