/*
 * Resolve result whose ticket id may come at the top level or nested under data.
 */
package com.syromex.buyer.data.remote

/** 解析买家路径时返回的数据。 */
data class BuyerPathResolveDto(
    val ticketId: Any? = null,
    val buyerPathSlug: String? = null,
    val data: BuyerPathResolveDto? = null,
) {
    /**
     * The nested id is used only when the top-level id text is blank.
     */
    val resolvedTicketId: String
        get() = AnyValues.idText(ticketId).ifBlank { data?.let { AnyValues.idText(it.ticketId) }.orEmpty() }
}
