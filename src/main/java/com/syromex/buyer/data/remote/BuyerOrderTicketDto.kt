package com.syromex.buyer.data.remote

/** 订单关联场次的简要信息。 */
data class BuyerOrderTicketDto(
    val id: Any? = null,
    val title: String? = null,
    val artist: String? = null,
    val coverImage: String? = null,
)
