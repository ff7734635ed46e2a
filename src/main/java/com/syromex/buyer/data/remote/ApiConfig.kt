/*
 * Holds the server base URLs and the buyer role. It also classifies whether a URL points at a
 * loopback or private-LAN host.
 */
package com.syromex.buyer.data.remote

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ApiConfig {
    const val PRODUCTION_BASE_URL = "https://sell.shop-backend.example/prod-api/"
    const val BUY_API_BASE_URL = "https://buy.shop-backend.example/prod-api/"
    const val USB_REVERSE_BASE_URL = "http://127.0.0.1:8081/"
    const val LAN_BASE_URL = "http://192.168.3.18:8081/"
    const val DEFAULT_BASE_URL = PRODUCTION_BASE_URL
    const val BUYER_ROLE = "user"

    fun isLocalDevUrl(raw: String?): Boolean {
        // Null, blank or unparsable input yields false. Only the host is compared, so the port and
        // path don't affect the result.
        val host = raw?.trim()?.toHttpUrlOrNull()?.host ?: return false
        return host == "127.0.0.1" ||
            host == "localhost" ||
            host.startsWith("192.168.") ||
            host.startsWith("10.")
    }
}
