/*
 * Wraps the send-message response, whose status may arrive in either field.
 */
package com.syromex.buyer.data.remote

/** 聊天送訊回應；resolvedCode 優先取 statusCode，為 0 時改用 code */
data class ChatSendEnvelope(
    val statusCode: Int = 0,
    val code: Int = 0,
    val message: String? = null,
    val data: ChatMessageDto? = null,
) {
    /**
     * statusCode 0 with code 200 gives 200, while statusCode 201 gives 201.
     */
    val resolvedCode: Int get() = statusCode.takeIf { it != 0 } ?: code
}
