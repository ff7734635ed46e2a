/*
 * Keeps the login token, user fields and API base URL in private SharedPreferences, and mirrors
 * the login state in a StateFlow of SessionSnapshot. Writes go to preferences first and are then
 * re-read into the flow. Expired tokens are purged at construction and on each read of current,
 * touching local storage only.
 */
package com.syromex.buyer.data.session

import android.content.Context
import com.syromex.buyer.data.remote.ApiConfig
import com.syromex.buyer.data.remote.AuthUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Built from preferences before init calls purgeIfExpired, so it must stay declared above the
     * init block.
     */
    private val _session = MutableStateFlow(readSession())

    init {
        purgeIfExpired()
    }

    val session: StateFlow<SessionSnapshot> = _session.asStateFlow()

    val current: SessionSnapshot
        get() {
            // A token that expired while the app ran is cleared here rather than returned.
            purgeIfExpired()
            return _session.value
        }

    /**
     * Always has a trailing slash, and a blank value falls back to the default, e.g. "x/api"
     * becomes "x/api/".
     */
    var apiBaseUrl: String
        get() = normalizeBaseUrl(preferences.getString(KEY_API_BASE_URL, null) ?: DEFAULT_BASE_URL)
        set(value) {
            preferences.edit().putString(KEY_API_BASE_URL, normalizeBaseUrl(value)).apply()
        }

    /** 当前 API 地址为本地开发地址时切回正式 API。 */
    fun useProductionApiIfLocal() {
        if (ApiConfig.isLocalDevUrl(apiBaseUrl)) {
            apiBaseUrl = DEFAULT_BASE_URL
        }
    }

    fun saveLogin(token: String, user: AuthUser, expiresInSeconds: Long? = null) {
        // JWT exp wins; otherwise expiresInSeconds counts from now, e.g. 3600 gives now + 3600000
        // ms; if neither is usable, 0 is stored as unknown.
        val expiresAt = JwtTokens.expiryMillis(token)
            ?: expiresInSeconds?.takeIf { it > 0 }?.let { System.currentTimeMillis() + it * 1000L }
        preferences.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER_ID, user.idText)
            .putString(KEY_EMAIL, user.email.orEmpty())
            .putString(KEY_NICKNAME, user.nickname.orEmpty())
            .putString(KEY_ROLE, user.role.orEmpty())
            .putLong(KEY_EXPIRES_AT, expiresAt ?: 0L)
            .apply()
        // Re-read so the flow matches what a later readSession would build.
        _session.value = readSession()
    }

    fun updateNickname(nickname: String?) {
        preferences.edit().putString(KEY_NICKNAME, nickname.orEmpty()).apply()
        _session.value = readSession()
    }

    fun clear() {
        preferences.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_EMAIL)
            .remove(KEY_NICKNAME)
            .remove(KEY_ROLE)
            .remove(KEY_EXPIRES_AT)
            .apply()
        // Set directly, since every login key was just removed.
        _session.value = SessionSnapshot()
    }

    /** token 存在但已过期（含 JWT exp）时清除本地登录态，不请求 API。 */
    fun purgeIfExpired() {
        val snap = _session.value
        val token = snap.token
        if (token.isNullOrBlank()) return
        // A non-blank token that is not logged in is expired, so every login key is removed.
        if (!snap.isLoggedIn) clear()
    }

    private fun readSession(): SessionSnapshot {
        val token = preferences.getString(KEY_TOKEN, null)
        if (token.isNullOrBlank()) return SessionSnapshot()
        // Zero means unknown, so the token's own exp is tried again.
        val stored = preferences.getLong(KEY_EXPIRES_AT, 0L).takeIf { it > 0 }
        return SessionSnapshot(
            token = token,
            userId = preferences.getString(KEY_USER_ID, null),
            email = preferences.getString(KEY_EMAIL, null),
            nickname = preferences.getString(KEY_NICKNAME, null),
            role = preferences.getString(KEY_ROLE, null),
            expiresAtMillis = stored ?: JwtTokens.expiryMillis(token),
        )
    }

    companion object {
        private const val PREFS_NAME = "buyer_session"
        private const val KEY_API_BASE_URL = "api_base_url"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_EMAIL = "email"
        private const val KEY_NICKNAME = "nickname"
        private const val KEY_ROLE = "role"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val DEFAULT_BASE_URL = "https://shop.example/prod-api/"

        /**
         * Also applied by the getter, so a stored value without a slash is normalised on read.
         */
        fun normalizeBaseUrl(raw: String): String {
            val value = raw.trim()
            if (value.isEmpty()) return DEFAULT_BASE_URL
            return if (value.endsWith("/")) value else "$value/"
        }
    }
}
