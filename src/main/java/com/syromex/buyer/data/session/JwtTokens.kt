/*
 * Reads the exp claim from a JWT's middle segment by Base64url-decoding it to JSON, and judges
 * expiry with a 30-second margin; a token with no readable exp counts as unexpired.
 */
package com.syromex.buyer.data.session

import android.util.Base64
import org.json.JSONObject

object JwtTokens {
    /** 提前 30s 视为过期。 */
    const val SKEW_MS = 30_000L

    /** 返回 JWT payload 中的 exp（Unix 毫秒）；无法解析时返回 null。 */
    fun expiryMillis(token: String): Long? {
        val parts = token.split('.')
        if (parts.size < 2) return null
        return runCatching {
            val payload = decodePayload(parts[1])
            val json = JSONObject(payload)
            val expSec = json.optLong("exp", -1L)
            if (expSec <= 0L) null else expSec * 1000L
        }.getOrNull()
    }

    fun isExpired(token: String, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val exp = expiryMillis(token) ?: return false
        return nowMillis >= exp - SKEW_MS
    }

    private fun decodePayload(segment: String): String {
        var s = segment
        // Restores padding so the length is a multiple of 4, e.g. length 6 gets "==", while a
        // remainder of 1 fails inside runCatching.
        when (s.length % 4) {
            2 -> s += "=="
            3 -> s += "="
        }
        val bytes = Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP)
        return String(bytes, Charsets.UTF_8)
    }
}
