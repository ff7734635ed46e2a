/*
 * Holds one conversation as decoded from the server, turning loosely typed ids into text and
 * supplying a fallback name.
 */
package com.syromex.buyer.data.remote

data class ChatConversationDto(
    val id: Any? = null,
    val customerName: String? = null,
    val lastMessage: String? = null,
    val updatedAt: String? = null,
    val unreadCount: Int = 0,
    val pinned: Boolean = false,
    val buyerId: Any? = null,
) {
    val idText: String get() = id.asIdText()
    val buyerIdText: String get() = buyerId.asIdText()
    val displayName: String get() = customerName?.takeIf { it.isNotBlank() } ?: "對方"
    /**
     * The fallback name 對方 never contains 客服, so an unnamed conversation counts only when pinned.
     */
    val isOfficialSupport: Boolean get() = pinned || displayName.contains("客服")
}
