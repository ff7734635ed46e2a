/*
 * Runs the whole MainActivity inside the StandIn rule and walks the profile tab's pages: the menu
 * and logout, editing the profile, reloading the wallet, the support chat, changing the password
 * by emailed code, and closing the account. Each test starts with openProfile, which waits for the
 * home tab, logs in through the auth repository unless told not to, and then opens 我的. All waiting
 * goes through waitFor, which moves the main looper's clock on between checks. Results are checked
 * both on screen and in the store's account.
 */
package com.syromex.buyer.profile

import androidx.compose.ui.test.assertIsNotEnabled
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.MainActivity
import com.syromex.buyer.testing.AnyThreadToast
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.testing.creditWallet
import com.syromex.stubs.StandIn
import com.syromex.buyer.testing.lastEmailCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The PROFILE tab and its pages from MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [AnyThreadToast::class])
class ProfileJobsTest {
    @get:Rule(order = 0) val stubs = StandInRule()
    /**
     * Launches the whole MainActivity, so each test runs the app from its first screen.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<BuyerApplication>()

    // Lets the main looper (view models, the splash's delay) run while waiting.
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        cond()
    }
    private fun waitText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) =
        waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Matches a node that both shows [label] and accepts text, so a plain Text with the same words
     * is not picked.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
    private fun menu(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()
    /**
     * The !! fails the test if the store has no account for the test email.
     */
    private fun account() = StandIn.withStore { it.account(StandInRule.EMAIL)!! }

    private fun openProfile(login: Boolean = true) {
        // Clicks are made only once the home tab's label is on screen.
        waitText("首頁")
        // Login goes straight through the repository and skips the login screen.
        if (login) runBlocking { app.authRepository.login(StandInRule.EMAIL, StandInRule.PASSWORD) }
        rule.onNodeWithText("我的").performClick()
    }

    @Test
    fun profileTabShowsUserMenuAndLogsOut() {
        openProfile()
        waitText("測試買家")
        rule.onNodeWithText(StandInRule.EMAIL).assertExists()
        listOf("我的面交", "收貨地址", "我的錢包", "我的賬戶", "編輯資料", "修改密碼", "聯繫客服", "註銷賬號")
            .forEach { rule.onNodeWithText(it).assertExists() }
        menu("登出")
        waitText("未登入")
        // Logging out clears the session's token.
        assertEquals(null, app.sessionStore.current.token)
    }

    @Test
    fun editProfileSavesNicknameAndPhone() {
        openProfile()
        menu("編輯資料")
        // Editing starts only once a text field holds the loaded nickname.
        waitFor { rule.onAllNodes(hasText("測試買家") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() } // loaded
        field("暱稱").performTextClearance()
        field("暱稱").performTextInput("新名字")
        field("手機號碼").performTextClearance()
        field("手機號碼").performTextInput("6123-4567")
        rule.onNodeWithText("儲存").performClick()
        // The phone field disappears once the page has closed after saving.
        waitGone("手機號碼")
        assertEquals("新名字", account().nickname)
        // The entered 6123-4567 is stored as +85261234567, with the dash removed and +852 added in
        // front.
        assertEquals("+85261234567", account().fullPhone)
        waitText("新名字") // the profile header reads the session's new nickname
    }

    @Test
    fun walletOpenedAgainLoadsTheBalanceAnew() {
        openProfile()
        menu("我的錢包")
        waitText("可用餘額")
        // The credit lands while the page is still open, so only a fresh load on reopening can
        // show it.
        StandIn.creditWallet(StandInRule.EMAIL, 432.5)
        rule.onNodeWithContentDescription("返回").performClick()
        waitGone("可用餘額")
        menu("我的錢包")
        // The 432.5 credited is shown with two decimals.
        waitText("HK$ 432.50")
    }

    @Test
    fun contactOpensTheSupportChat() {
        openProfile()
        menu("聯繫客服")
        waitGone("首頁") // the bottom bar hides while the thread is open
        rule.onNodeWithText("官方客服").assertExists()
        rule.onNode(hasSetTextAction()).assertExists()
    }

    @Test
    fun changePasswordWithEmailedCodeWhileLoggedOut() {
        openProfile(login = false)
        menu("修改密碼")
        field("郵箱").performTextInput(StandInRule.EMAIL)
        rule.onNodeWithText("發送驗證碼").performClick()
        // The code is read back from the store once it has recorded an email for the account.
        waitFor { StandIn.lastEmailCode(StandInRule.EMAIL) != null }
        field("驗證碼").performTextInput(StandIn.lastEmailCode(StandInRule.EMAIL)!!)
        field("新密碼").performTextInput("newpass1")
        field("確認新密碼").performTextInput("newpass1")
        rule.onNodeWithText("確認修改").performClick()
        waitGone("確認新密碼")
        // The store holds the new password even though no one was logged in.
        assertEquals("newpass1", account().password)
    }

    @Test
    fun closeAccountAfterConfirm() {
        openProfile()
        menu("註銷賬號")
        // The button stays disabled until the login password is entered.
        rule.onNodeWithText("確認註銷").assertIsNotEnabled()
        field("登入密碼").performTextInput(StandInRule.PASSWORD)
        rule.onNodeWithText("確認註銷").performClick()
        // The first press only asks for confirmation; pressing 註銷 in the dialog then closes the
        // account.
        rule.onNodeWithText("確認註銷這個賬號？").assertExists()
        rule.onNodeWithText("註銷").performClick()
        waitText("未登入")
        waitGone("登入密碼")
        assertEquals("賬戶已註銷", ShadowToast.getTextOfLatestToast())
        // The store marks the account as closed.
        assertTrue(account().closed)
    }
}
