/*
 * Walks the account flow through MainActivity: open the profile tab, register with the code
 * StandIn stored for the email, and check the session store after the automatic login. The test
 * then logs out and logs back in. Each wait advances Robolectric's paused main looper in 50 ms
 * steps, because the splash delay and view-model work only run while the looper is idled. type
 * finds a field by its label together with a set-text action, so each label must be unique among
 * editable nodes.
 */
package com.syromex.buyer.profile

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.MainActivity
import com.syromex.buyer.testing.StandInRule
import com.syromex.stubs.StandIn
import com.syromex.buyer.testing.lastEmailCode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Register with the emailed code (automatic login), log out, log in again: AuthScreen from the PROFILE tab. */
@RunWith(AndroidJUnit4::class)
class AuthJobsTest {
    @get:Rule(order = 0) val stubs = StandInRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    // Lets the main looper (view models, the splash's delay) run while waiting.
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        cond()
    }
    private fun waitText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun type(label: String, value: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextInput(value)

    @Test
    fun registerWithEmailedCodeThenLogoutAndLogin() {
        // The splash must end before the tabs can be used.
        waitText("首頁")
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("登入 / 註冊").performClick()
        rule.onNodeWithText("註冊").performClick()
        type("電郵", "new@example.com")
        type("密碼", "Abcd1234")
        type("確認密碼", "Abcd1234")
        type("暱稱（選填）", "新朋友")
        // After typing, the button can sit below the fold, hence the scroll.
        rule.onNodeWithText("發送驗證碼").performScrollTo().performClick()
        waitText("驗證碼已發送到郵箱，請查收")
        // The code is read from the email StandIn recorded for this address, not typed from a
        // fixed value.
        type("郵箱驗證碼", StandIn.lastEmailCode("new@example.com")!!)
        rule.onNodeWithText("註冊並登入").performScrollTo().performClick()
        waitText("登出") // back on the profile tab, logged in
        rule.onNodeWithText("新朋友").assertExists()
        rule.onNodeWithText("new@example.com").assertExists()
        // The app-level session store must hold the new email, not just the screen.
        val session = ApplicationProvider.getApplicationContext<BuyerApplication>().sessionStore
        assertEquals("new@example.com", session.current.email)

        rule.onNodeWithText("登出").performScrollTo().performClick()
        waitText("未登入")
        // The form starts in login mode, so no mode switch is needed before typing.
        rule.onNodeWithText("登入 / 註冊").performScrollTo().performClick()
        // A page opened anew has a new form, in login mode.
        type("電郵", "new@example.com")
        type("密碼", "Abcd1234")
        // The text 登入 appears in more than one node, and the last match is taken as the submit
        // button.
        rule.onAllNodesWithText("登入").onLast().performScrollTo().performClick()
        waitText("登出")
        rule.onNodeWithText("新朋友").assertExists()
    }
}
