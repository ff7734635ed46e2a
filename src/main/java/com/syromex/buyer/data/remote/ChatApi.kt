/*
 * Declares the Retrofit suspend calls for chat: creating and listing conversations, then sending,
 * paging and marking messages read, each keyed by a session id in the path. Only sendMessage
 * decodes into ChatSendEnvelope rather than ApiEnvelope, so its caller reads status through
 * resolvedCode.
 */
package com.syromex.buyer.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ChatApi {
    @POST("chat/conversations")
    suspend fun createConversation(@Body body: CreateConversationRequest): ApiEnvelope<ChatConversationDto>

    /** scope 預設為 buyer */
    @GET("chat/conversations")
    suspend fun getConversations(
        @Query("scope") scope: String = "buyer",
    ): ApiEnvelope<List<ChatConversationDto>>

    /**
     * The reply's status may sit in statusCode or code, which ChatSendEnvelope reconciles.
     */
    @POST("chat/conversations/{sessionId}/messages")
    suspend fun sendMessage(
        @Path("sessionId") sessionId: String,
        @Body body: SendChatMessageRequest,
    ): ChatSendEnvelope

    /**
     * Pages default to 50 messages; a null beforeId is left out of the query by Retrofit.
     */
    @GET("chat/conversations/{sessionId}/messages")
    suspend fun getMessages(
        @Path("sessionId") sessionId: String,
        @Query("limit") limit: Int = 50,
        @Query("beforeId") beforeId: String? = null,
    ): ApiEnvelope<List<ChatMessageDto>>

    /**
     * Defaults to an empty map as the request body.
     */
    @POST("chat/conversations/{sessionId}/read")
    suspend fun markRead(
        @Path("sessionId") sessionId: String,
        @Body body: Map<String, String> = emptyMap(),
    ): ApiEnvelope<Any?>
}
