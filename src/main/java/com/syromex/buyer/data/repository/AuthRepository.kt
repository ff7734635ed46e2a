/*
 * Wraps the buyer account calls (registration code, register, login, account closure) around the
 * remote API and keeps the local session in step with them. Each call trims and lowercases the
 * email and checks the response status with assertSuccess. Any failure, including network or
 * parsing errors, leaves as an AuthException through toAuthException, except cancellation.
 * sessionStore is written only after a login response passes every check, and is cleared by logout
 * or by a confirmed account closure.
 */
package com.syromex.buyer.data.repository

import com.syromex.buyer.data.remote.ApiConfig
import com.syromex.buyer.data.remote.ApiErrorParser
import com.syromex.buyer.data.remote.AuthApi
import com.syromex.buyer.data.remote.AuthException
import com.syromex.buyer.data.remote.CloseAccountRequest
import com.syromex.buyer.data.remote.LoginRequest
import com.syromex.buyer.data.remote.RegisterRequest
import com.syromex.buyer.data.remote.SendEmailCodeRequest
import com.syromex.buyer.data.session.SessionStore
import kotlinx.coroutines.CancellationException

class AuthRepository(
    private val authApi: AuthApi,
    private val sessionStore: SessionStore
) {
    suspend fun sendRegisterCode(email: String) {
        try {
            val response = authApi.sendEmailCode(
                SendEmailCodeRequest(
                    email = email.trim().lowercase(),
                    purpose = "register"
                )
            )
            assertSuccess(response.statusCode, response.message, "驗證碼發送失敗")
        } catch (throwable: Throwable) {
            // toAuthException may itself throw, since a CancellationException is rethrown instead
            // of being wrapped.
            throw throwable.toAuthException()
        }
    }

    suspend fun register(
        email: String,
        password: String,
        verificationCode: String,
        nickname: String?
    ) {
        try {
            val normalizedEmail = email.trim().lowercase()
            val response = authApi.register(
                RegisterRequest(
                    email = normalizedEmail,
                    password = password,
                    verificationCode = verificationCode.trim(),
                    nickname = nickname?.trim()?.takeIf { it.isNotEmpty() },
                    role = ApiConfig.BUYER_ROLE
                )
            )
            assertSuccess(response.statusCode, response.message, "註冊失敗")
            // A successful register always goes on to log in, so if that login fails, register
            // throws even though the account was already created.
            login(normalizedEmail, password)
        } catch (throwable: Throwable) {
            throw throwable.toAuthException()
        }
    }

    suspend fun login(email: String, password: String) {
        try {
            val response = authApi.login(
                LoginRequest(
                    email = email.trim().lowercase(),
                    password = password
                )
            )

            assertSuccess(response.statusCode, response.message, "登入失敗")

            // Checks run in order: missing data, then missing user, then empty token, so the first
            // gap found decides the message.
            val data = response.data ?: throw AuthException("登入回應為空")
            // A null or all-whitespace token becomes "" here and is rejected by the isEmpty check
            // below.
            val token = data.token?.trim().orEmpty()
            val user = data.user ?: throw AuthException("登入回應缺少用戶資訊")

            if (token.isEmpty()) {
                throw AuthException("登入回應缺少 Token")
            }

            // expiresIn is passed through unchanged; the session is saved only after every check
            // above has passed.
            sessionStore.saveLogin(
                token = token,
                user = user,
                expiresInSeconds = data.expiresIn
            )
        } catch (throwable: Throwable) {
            throw throwable.toAuthException()
        }
    }

    fun logout() {
        sessionStore.clear()
    }

    suspend fun closeAccount(password: String) {
        try {
            val response = authApi.closeAccount(CloseAccountRequest(password = password))
            assertSuccess(response.statusCode, response.message, "賬戶註銷失敗")
            // The local session is cleared only after the server confirms closure, so a failed
            // closure keeps the user logged in.
            sessionStore.clear()
        } catch (throwable: Throwable) {
            throw throwable.toAuthException()
        }
    }

    private fun assertSuccess(statusCode: Int, message: String?, fallback: String) {
        // Any status from 200 to 299 inclusive passes; for example, 404 with a blank message
        // throws the fallback text.
        if (statusCode in 200..299) return
        throw AuthException(message?.takeIf { it.isNotBlank() } ?: fallback)
    }

    private fun Throwable.toAuthException(): AuthException {
        // AuthExceptions thrown inside the try blocks are passed on as they are, not wrapped
        // again.
        if (this is AuthException) return this
        // Cancellation is rethrown as it is, so a left screen's call is not reported as a failure.
        if (this is CancellationException) throw this
        return AuthException(ApiErrorParser.fromThrowable(this))
    }
}
