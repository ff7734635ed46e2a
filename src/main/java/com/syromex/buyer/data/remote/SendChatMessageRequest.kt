/*
 * Chat message payload whose messageType is "text" unless the caller passes another type.
 */
package com.syromex.buyer.data.remote

data class SendChatMessageRequest(
    val content: String,
    val messageType: String = "text",
)
