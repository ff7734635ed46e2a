package com.syromex.buyer.ui.messages

import com.syromex.buyer.data.remote.ChatConversationDto
import com.syromex.buyer.data.remote.ChatMessageDto

data class MessagesUiState(
    val isLoading: Boolean = false,
    val listError: String? = null,
    val sessionExpired: Boolean = false,
    val conversations: List<ChatConversationDto> = emptyList(),
    val opened: ChatConversationDto? = null,
    val messages: List<ChatMessageDto> = emptyList(),
    val openingSupport: Boolean = false,
    val loadingThread: Boolean = false,
    val hasEarlier: Boolean = false,
    val loadingEarlier: Boolean = false,
    val draft: String = "",
    val threadError: String? = null,
    val sending: Boolean = false,
)
