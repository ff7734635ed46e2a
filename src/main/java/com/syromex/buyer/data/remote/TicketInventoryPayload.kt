package com.syromex.buyer.data.remote

/**
 * 票券详情：
 * `{ "ticket": { ... }, "inventory": [ ... ] }`
 */
data class TicketInventoryPayload(
    val ticket: PopupTicketDto? = null,
    val inventory: List<TicketInventoryDto>? = null,
)
