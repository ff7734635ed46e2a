/*
 * Turns failures from API calls into user-facing text by parsing JSON error bodies from HTTP
 * errors. It also decides whether an error means the login has expired, judging by exception type,
 * a 401 code or message wording.
 */
package com.syromex.buyer.data.remote

import com.google.gson.JsonParser
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

object ApiErrorParser {
    fun fromHttp(error: HttpException): String {
        // peek() leaves the body unread, so isSessionExpired and fromThrowable can both parse it.
        val raw = error.response()?.errorBody()?.source()?.peek()?.readUtf8().orEmpty()
        // An empty body falls back to a generic message carrying the status code, so a 502 shows
        // 502.
        if (raw.isBlank()) return "伺服器錯誤（${error.code()}）"
        return try {
            val json = JsonParser.parseString(raw).asJsonObject
            val msg = json.get("message")
            when {
                msg != null && !msg.isJsonNull -> {
                    // An array of messages, such as several validation errors, becomes one line
                    // per element.
                    if (msg.isJsonArray) {
                        msg.asJsonArray.joinToString("\n") { it.asString }
                    } else {
                        msg.asString
                    }
                }
                // Used only when "message" is absent or JSON null.
                json.has("error") -> json.get("error").asString
                else -> "伺服器錯誤（${error.code()}）"
            }
        } catch (_: Exception) {
            // Non-JSON bodies, and shapes where asJsonObject or asString throw, are returned as
            // the raw text.
            raw
        }
    }

    /**
     * Branch order matters: SocketTimeoutException is an IOException, so it must be tested before
     * the general IOException branch.
     */
    fun fromThrowable(error: Throwable): String = when (error) {
        is SessionExpiredException -> error.message ?: "登入已過期，請重新登入"
        is AuthException -> error.message ?: "請求失敗"
        is HttpException -> fromHttp(error)
        is SocketTimeoutException -> "連線逾時，請稍後再試"
        is IOException -> "無法連接到伺服器，請檢查網絡後重試"
        else -> error.message ?: "請求失敗"
    }

    fun isSessionExpired(error: Throwable): Boolean {
        if (error is SessionExpiredException) return true
        if (error is HttpException && error.code() == 401) return true
        // For other errors, the derived text is scanned for token-invalid, expired and
        // unauthorized phrases in several spellings. Only the English check ignores case.
        val message = fromThrowable(error)
        return message.contains("Token无效") ||
            message.contains("Token無效") ||
            message.contains("token无效") ||
            message.contains("token無效") ||
            message.contains("已过期") ||
            message.contains("已過期") ||
            message.contains("登錄已失效") ||
            message.contains("登录已失效") ||
            message.contains("未找到Token") ||
            message.contains("未找到token") ||
            message.contains("未授权") ||
            message.contains("未授權") ||
            message.contains("Unauthorized", ignoreCase = true)
    }
}
