/*
 * Points every request at the base URL read from SessionStore on each call, so a changed setting
 * applies to the next request.
 */
package com.syromex.buyer.data.remote

import com.syromex.buyer.data.session.SessionStore
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Rewrites request scheme/host/port to match the app's configured API base URL.
 */
internal class HostSelectionInterceptor(
    private val sessionStore: SessionStore,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // An unparseable base URL sends the request unchanged.
        val base = sessionStore.apiBaseUrl.toHttpUrlOrNull() ?: return chain.proceed(request)
        val rewritten = applyConfiguredBase(request.url, base)
        return chain.proceed(request.newBuilder().url(rewritten).build())
    }

    private fun applyConfiguredBase(original: HttpUrl, base: HttpUrl): HttpUrl {
        // Strip a leading `/prod-api` from the endpoint path, then prefix the configured base path.
        val basePath = base.encodedPath.trimEnd('/')
        var pathPart = original.encodedPath
        if (pathPart.startsWith("/prod-api")) {
            pathPart = pathPart.removePrefix("/prod-api")
            if (!pathPart.startsWith("/")) pathPart = "/$pathPart"
        }
        val newPath = when {
            // A base at root trims to empty, leaving the endpoint path alone.
            basePath.isEmpty() || basePath == "/" -> pathPart
            else -> "$basePath$pathPart"
        }
        // Query and fragment carry over from the original URL.
        return original.newBuilder()
            .scheme(base.scheme)
            .host(base.host)
            .port(base.port)
            .encodedPath(newPath)
            .build()
    }
}
