/*
 * Immutable view of a stored login, whose validity is judged from the token and its expiry.
 */
package com.syromex.buyer.data.session

data class SessionSnapshot(
    val token: String? = null,
    val userId: String? = null,
    val email: String? = null,
    val nickname: String? = null,
    val role: String? = null,
    /** 解析自 JWT exp 或登录时的有效期，Unix 毫秒；null 表示未知。 */
    val expiresAtMillis: Long? = null,
) {
    val isLoggedIn: Boolean
        get() {
            val t = token?.trim().orEmpty()
            if (t.isEmpty()) return false
            val exp = expiresAtMillis ?: JwtTokens.expiryMillis(t)
            // Unknown or non-positive expiry counts as logged in; otherwise login ends 30 s early,
            // e.g. exp 100000 ms fails from 70000 ms.
            if (exp == null || exp <= 0L) return true
            return System.currentTimeMillis() < exp - JwtTokens.SKEW_MS
        }
}
