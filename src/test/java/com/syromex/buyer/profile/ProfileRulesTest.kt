/*
 * Tests profile rules without a full activity. The first test renders BuyerAppScaffoldContent over
 * states it holds itself, clicks each menu entry and reads whether the tab, the login prompt or
 * the page state changed, first logged out and then with a session. The second test calls
 * ChangePasswordViewModel and EditProfileViewModel directly and checks which validation message
 * each submit gives as the fields are filled in one at a time.
 */
package com.syromex.buyer.profile

import android.os.Looper
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.data.session.SessionSnapshot
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.ui.navigation.BuyerAppScaffoldContent
import com.syromex.buyer.ui.navigation.BuyerTab
import com.syromex.buyer.ui.profile.ChangePasswordViewModel
import com.syromex.buyer.ui.profile.EditProfileViewModel
import com.syromex.buyer.ui.profile.ProfileDestination
import com.syromex.buyer.ui.profile.ProfileDestination.*
import com.syromex.buyer.ui.show.ShowNavArgs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ProfileRulesTest {
    @get:Rule(order = 0) val stubs = StandInRule()
    @get:Rule(order = 1) val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<BuyerApplication>()

    /**
     * linkedMapOf keeps this order, so the entries are clicked in the same order on every run;
     * ORDERS maps to the label 訂單.
     */
    private val labels = linkedMapOf(
        FACE_TO_FACE to "我的面交", ADDRESSES to "收貨地址", WALLET to "我的錢包", ACCOUNT to "我的賬戶",
        EDIT to "編輯資料", PASSWORD to "修改密碼", CONTACT to "聯繫客服", CLOSE_ACCOUNT to "註銷賬號", ORDERS to "訂單",
    )

    @Test
    fun menuAsksForLoginExceptOrdersPasswordAndContact() {
        // Holding these states lets the test set the session and read the outcome of each click
        // without going through the UI.
        val session = mutableStateOf(SessionSnapshot())
        val tab = mutableStateOf(BuyerTab.PROFILE)
        val showAuth = mutableStateOf(false)
        val page = mutableStateOf<ProfileDestination?>(null)
        val content = BuyerAppScaffoldContent(
            session, app, tab, mutableIntStateOf(0), mutableStateOf(false), showAuth, mutableStateOf<ShowNavArgs?>(null),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), mutableIntStateOf(0), mutableStateOf(false), page,
        )
        rule.setContent { content(PaddingValues()) }
        fun outcomes(): Map<ProfileDestination, String> = labels.map { (d, label) ->
            showAuth.value = false; page.value = null; tab.value = BuyerTab.PROFILE
            rule.onNodeWithText(label).performScrollTo().performClick()
            // A switch to the orders tab wins over an auth prompt, and an auth prompt wins over
            // the page value.
            d to when {
                tab.value == BuyerTab.ORDERS -> "orders tab"
                showAuth.value -> "auth"
                else -> "page ${page.value}"
            }
        }.toMap()

        assertEquals(labels.keys.associateWith {
            // When logged out, 訂單 switches tab, 修改密碼 and 聯繫客服 still open their pages, and every
            // other entry asks for login.
            when (it) { ORDERS -> "orders tab"; PASSWORD, CONTACT -> "page $it"; else -> "auth" }
        }, outcomes())
        // Any session with a token and a user id counts as logged in here.
        session.value = SessionSnapshot(token = "token", userId = "1001")
        // When logged in, every entry opens its own page except 訂單.
        assertEquals(labels.keys.associateWith { if (it == ORDERS) "orders tab" else "page $it" }, outcomes())
    }

    @Test
    fun changePasswordAndEditProfileValidationInOrder() {
        val vm = ChangePasswordViewModel(app.profileRepository, app.sessionStore)
        // msg is read as soon as submit returns, so it stays empty unless the view model calls
        // back before returning.
        fun submit(): String { var msg = ""; vm.submit { _, m -> msg = m }; return msg }
        var sent = ""
        vm.sendCode { sent = it }
        // The email is checked first, by sendCode and submit alike.
        assertEquals("請輸入郵箱", sent)
        assertEquals("請輸入郵箱", submit())
        vm.onEmailChange(StandInRule.EMAIL)
        vm.onCodeChange(" 123 ")
        // " 123 " still fails at the code step, while "1234" below gets past it.
        assertEquals("請輸入驗證碼", submit())
        vm.onCodeChange("1234")
        vm.onNewPasswordChange("12345")
        // Five characters are one short of the six-character minimum.
        assertEquals("新密碼至少 6 位", submit())
        vm.onNewPasswordChange("123456")
        vm.onConfirmPasswordChange("123457")
        assertEquals("兩次輸入的密碼不一致", submit())

        val edit = EditProfileViewModel(app.profileRepository, app.sessionStore)
        // Runs the main-looper work queued so far, such as anything the view model started when it
        // was created, before the nickname is changed.
        shadowOf(Looper.getMainLooper()).idle()
        edit.onNicknameChange("  ")
        var saved = ""
        edit.save { _, m -> saved = m }
        // A nickname made only of spaces counts as empty.
        assertEquals("請輸入暱稱", saved)
    }
}
