/*
 * Attaches the current session's bearer token to each request except the four open account
 * endpoints. It clears the stored session when an authenticated request returns 401.
 */
package com.syromex.buyer.data.remote

import com.syromex.buyer.data.session.SessionStore
import okhttp3.Interceptor
import okhttp3.Response

internal class AuthHeaderInterceptor(
    private val sessionStore: SessionStore,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        // Matching by path suffix keeps this check working whatever prefix the base URL adds.
        val openApi = path.endsWith("/users/login") ||
            path.endsWith("/users/register") ||
            path.endsWith("/users/send-email-code") ||
            path.endsWith("/users/reset-password")

        val session = sessionStore.current
        val token = session.token
        if (openApi || token.isNullOrBlank()) {
            return chain.proceed(request)
        }

        val response = chain.proceed(
            request.newBuilder()
                .header("Authorization", "Bearer $token")
                .build(),
        )
        // Only requests that carried a token reach this point, so a 401 from a failed login leaves
        // the session intact.
        if (response.code == 401) {
            sessionStore.clear()
        }
        return response
    }
}
