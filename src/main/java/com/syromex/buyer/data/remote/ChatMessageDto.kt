/*
 * Holds one chat message as decoded from the server and derives the text shown for it.
 */
package com.syromex.buyer.data.remote

data class ChatMessageDto(
    val id: Any? = null,
    val sessionId: Any? = null,
    val senderId: Any? = null,
    val messageType: String? = null,
    val content: String? = null,
    val createdAt: String? = null,
    val direction: String? = null,
) {
    val idText: String get() = id.asIdText()

    /**
     * Only the exact string outgoing matches; null or any other value is not outgoing.
     */
    val isOutgoing: Boolean get() = direction == "outgoing"

    /**
     * Image or file messages with blank content get a placeholder, while other types show content
     * or an empty string when null.
     */
    val displayContent: String
        get() = when (messageType) {
            "image" -> content?.takeIf { it.isNotBlank() } ?: "[圖片]"
            "file" -> content?.takeIf { it.isNotBlank() } ?: "[檔案]"
            else -> content.orEmpty()
        }
}
