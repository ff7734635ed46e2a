/*
 * Tests AuthViewModel's validation, code countdown and server errors, and the expiry rules in
 * JwtTokens and SessionSnapshot. The view model is built lazily from the app's repositories, so it
 * is created only after StandInRule has set up. until polls in wall time while idling the paused
 * main looper, and idleFor moves that looper's clock, so the 60-second countdown runs in fake
 * time. codesSent counts the codes StandIn stored for the registration email, which proves that a
 * blocked resend sends nothing.
 */
package com.syromex.buyer.profile

import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.data.session.JwtTokens
import com.syromex.buyer.data.session.SessionSnapshot
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.ui.auth.AuthMode
import com.syromex.buyer.ui.auth.AuthViewModel
import com.syromex.stubs.StandIn
import com.syromex.buyer.testing.tokenFor
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AuthRulesTest {
    @get:Rule val stubs = StandInRule()
    private val app = ApplicationProvider.getApplicationContext<BuyerApplication>()
    private val vm by lazy { AuthViewModel(app.authRepository, app.sessionStore) }
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Each pass runs the main-looper tasks that are due, then sleeps 10 ms so background work can
     * finish; it fails after 20 seconds of wall time.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            looper.idle()
            Thread.sleep(10)
        }
    }

    private fun codesSent() = StandIn.withStore { s -> s.codes.count { it.email == "new@example.com" } }

    @Test
    fun validationMessagesInOrder() {
        var succeeded = false
        // Submits, then returns the message shown straight after; succeeded records whether the
        // success callback ever ran.
        fun submit(): String? { vm.submit { succeeded = true }; return vm.uiState.value.errorMessage }
        // Sending a code checks the email before anything else.
        vm.sendRegisterCode()
        assertEquals("請輸入電郵", vm.uiState.value.errorMessage)
        assertEquals("請輸入電郵", submit())
        vm.updateEmail("a@b")
        assertEquals("電郵格式不正確", submit())
        // Surrounding spaces are accepted, so the password rule comes next, and letters alone fail
        // it.
        vm.updateEmail(" a@b.com ")
        vm.updatePassword("abcdefgh")
        assertEquals("密碼須為 8-16 位，且同時包含字母和數字", submit())
        vm.updatePassword("abc12345")
        vm.switchMode(AuthMode.REGISTER)
        vm.updateConfirmPassword("abc1234")
        assertEquals("兩次輸入的密碼不一致", submit())
        vm.updateConfirmPassword("abc12345")
        // The code given still fails with the missing-code message.
        vm.updateVerificationCode(" 123 ")
        assertEquals("請輸入郵箱驗證碼", submit())
        assertFalse(succeeded)
    }

    @Test
    fun codeCountdownBlocksResendForSixtySecondsAndServerErrorsShow() {
        vm.updateEmail("new@example.com")
        vm.sendRegisterCode()
        // The countdown starts at 60 only once the send has succeeded.
        until { vm.uiState.value.codeCountdownSeconds == 60 }
        assertEquals("驗證碼已發送到郵箱，請查收", vm.uiState.value.successMessage)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(59, vm.uiState.value.codeCountdownSeconds)
        // A resend during the countdown is ignored: 58 seconds later the count is 1 and only one
        // code exists.
        vm.sendRegisterCode()
        looper.idleFor(Duration.ofSeconds(58))
        assertEquals(1, vm.uiState.value.codeCountdownSeconds)
        assertEquals(1, codesSent())
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(0, vm.uiState.value.codeCountdownSeconds)
        vm.sendRegisterCode()
        until { codesSent() == 2 && !vm.uiState.value.isSendingCode }

        vm.switchMode(AuthMode.REGISTER)
        vm.updatePassword("abc12345")
        vm.updateConfirmPassword("abc12345")
        // A code StandIn never issued makes the server's error show.
        vm.updateVerificationCode("000000x")
        vm.submit { }
        until { !vm.uiState.value.isSubmitting && vm.uiState.value.errorMessage != null }
        assertEquals("驗證碼錯誤", vm.uiState.value.errorMessage)
        vm.switchMode(AuthMode.LOGIN)
        // Logging in with the known email and this test's password fails, and no session is saved.
        vm.updateEmail(StandInRule.EMAIL)
        vm.submit { }
        until { !vm.uiState.value.isSubmitting && vm.uiState.value.errorMessage != null }
        assertEquals("郵箱或密碼錯誤", vm.uiState.value.errorMessage)
        assertFalse(app.sessionStore.current.isLoggedIn)
    }

    /**
     * A three-part token whose middle part is base64url JSON with exp in seconds.
     */
    private fun jwt(expSeconds: Long) = "h." + Base64.encodeToString(
        """{"exp":$expSeconds}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
    ) + ".s"

    @Test
    fun jwtExpiryCountsThirtySecondsEarly() {
        val token = jwt(100)
        // exp 100 is 100,000 ms, and the token counts as expired 30 s early, from 70,000 ms on.
        assertFalse(JwtTokens.isExpired(token, nowMillis = 69_999))
        assertTrue(JwtTokens.isExpired(token, nowMillis = 70_000))
        // A token with no readable payload never counts as expired, even at the largest time.
        assertFalse(JwtTokens.isExpired("opaque", nowMillis = Long.MAX_VALUE))
        val now = System.currentTimeMillis() / 1000
        // 20 s left falls inside the 30 s margin, so the session is logged out; with 60 s left it
        // is logged in.
        assertFalse(SessionSnapshot(token = jwt(now + 20)).isLoggedIn)
        assertTrue(SessionSnapshot(token = jwt(now + 60)).isLoggedIn)
        // An explicit expiresAtMillis an hour ahead keeps the snapshot logged in despite the near
        // exp.
        assertTrue(SessionSnapshot(token = jwt(now + 20), expiresAtMillis = (now + 3600) * 1000).isLoggedIn)
        assertTrue(SessionSnapshot(token = "opaque").isLoggedIn)

        // A real login and profile supply the user for saveLogin.
        runBlocking { app.authRepository.login(StandInRule.EMAIL, StandInRule.PASSWORD) }
        val user = runBlocking { app.profileRepository.loadProfile() }
        // The token from tokenFor with 20 is treated as expired, although an expiry of one hour is
        // also given.
        app.sessionStore.saveLogin(StandIn.tokenFor(StandInRule.EMAIL, 20), user, expiresInSeconds = 3600)
        assertFalse(app.sessionStore.session.value.isLoggedIn) // the JWT exp wins over expiresIn
        assertNull(app.sessionStore.current.token) // reading current purges the expired session
    }
}
