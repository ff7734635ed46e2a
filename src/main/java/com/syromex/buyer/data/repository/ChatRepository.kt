/*
 * Wraps the buyer chat endpoints of ChatApi. Each suspend method makes one API call, checks the
 * envelope's status with assertSuccess, and then returns the payload. Whatever is thrown inside
 * the try goes through wrap, so callers receive either SessionExpiredException or AuthException.
 * Conversation listing keeps only entries whose buyerIdText equals the given user id, then orders
 * them with sortConversations.
 */
package com.syromex.buyer.data.repository

import com.syromex.buyer.data.remote.ApiErrorParser
import com.syromex.buyer.data.remote.AuthException
import com.syromex.buyer.data.remote.ChatApi
import com.syromex.buyer.data.remote.ChatConversationDto
import com.syromex.buyer.data.remote.ChatMessageDto
import com.syromex.buyer.data.remote.CreateConversationRequest
import com.syromex.buyer.data.remote.SendChatMessageRequest
import com.syromex.buyer.data.remote.SessionExpiredException

/**
 * 客服對話。會話列表僅保留 `buyerIdText` 與當前使用者相符的會話。
 */
class ChatRepository(
    private val chatApi: ChatApi,
) {
    /**
     * Codes 200–299 return silently. Otherwise a null or blank message is replaced by fallback. A
     * 401, or any message that ApiErrorParser reads as expired, raises SessionExpiredException.
     * Anything else raises AuthException, so a 500 with message "" becomes
     * AuthException(fallback).
     */
    private fun assertSuccess(statusCode: Int, message: String?, fallback: String) {
        if (statusCode in 200..299) return
        val msg = message?.ifBlank { null } ?: fallback
        if (statusCode == 401 || ApiErrorParser.isSessionExpired(AuthException(msg))) {
            throw SessionExpiredException(msg)
        }
        throw AuthException(msg)
    }

    /**
     * The branch order matters. SessionExpiredException passes through as is. Session expiry is
     * checked before a plain AuthException is returned unchanged, so an expired-session
     * AuthException is still converted.
     */
    private fun wrap(error: Throwable): Throwable = when {
        error is SessionExpiredException -> error
        error is AuthException && ApiErrorParser.isSessionExpired(error) ->
            SessionExpiredException(error.message ?: "登入已過期，請重新登入")
        ApiErrorParser.isSessionExpired(error) -> SessionExpiredException(ApiErrorParser.fromThrowable(error))
        error is AuthException -> error
        else -> AuthException(ApiErrorParser.fromThrowable(error))
    }

    /** 會話列表；[currentUserId] 與會話的 `buyerIdText` 比對。 */
    suspend fun listConversations(currentUserId: String?): List<ChatConversationDto> {
        return try {
            val envelope = chatApi.getConversations("buyer")
            assertSuccess(envelope.statusCode, envelope.message, "獲取聊天記錄失敗")
            // A success envelope with null data yields an empty list rather than an error.
            val raw = envelope.data.orEmpty()
            val mine =
                raw.filter { dto ->
                    dto.buyerIdText == currentUserId
                }
            sortConversations(mine)
        } catch (error: Throwable) {
            throw wrap(error)
        }
    }

    suspend fun openOfficialSupport(): ChatConversationDto {
        return try {
            val envelope = chatApi.createConversation(CreateConversationRequest(platformSupport = true))
            assertSuccess(envelope.statusCode, envelope.message, "無法打開客服對話")
            // A success status with null data still fails, using the same text as the fallback.
            envelope.data ?: throw AuthException("無法打開客服對話")
        } catch (error: Throwable) {
            throw wrap(error)
        }
    }

    suspend fun listMessages(sessionId: String, beforeId: String? = null): List<ChatMessageDto> {
        return try {
            val envelope = chatApi.getMessages(sessionId, beforeId = beforeId)
            assertSuccess(envelope.statusCode, envelope.message, "獲取對話失敗")
            envelope.data.orEmpty()
        } catch (error: Throwable) {
            throw wrap(error)
        }
    }

    suspend fun sendMessage(sessionId: String, content: String): ChatMessageDto {
        return try {
            // The content is trimmed before it is sent.
            val envelope = chatApi.sendMessage(sessionId, SendChatMessageRequest(content = content.trim()))
            // Unlike the other calls, this checks resolvedCode instead of statusCode.
            assertSuccess(envelope.resolvedCode, envelope.message, "發送失敗")
            envelope.data ?: throw AuthException("發送失敗")
        } catch (error: Throwable) {
            throw wrap(error)
        }
    }

    /**
     * Pinned conversations come first. Within each group, updatedAt is compared as a string in
     * descending order, and a null updatedAt is treated as empty, so it sorts last.
     */
    fun sortConversations(list: List<ChatConversationDto>): List<ChatConversationDto> {
        return list.sortedWith(
            compareByDescending<ChatConversationDto> { it.pinned }
                .thenByDescending { it.updatedAt.orEmpty() },
        )
    }

    suspend fun markRead(sessionId: String) {
        try {
            val envelope = chatApi.markRead(sessionId)
            assertSuccess(envelope.statusCode, envelope.message, "標記已讀失敗")
        } catch (error: Throwable) {
            throw wrap(error)
        }
    }
}
