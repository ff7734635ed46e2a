package com.syromex.buyer.data.remote

/** 求购详情：可能是 demand 信封，或平铺需求字段 */
data class SmDemandDetailDto(
    val demand: SmDemandDto? = null,
    val ticket: MatchTicketDto? = null,
    val matchHint: MatchHintDto? = null,
    val id: Any? = null,
    val demandNo: String? = null,
    val status: String? = null,
    val ticketId: Any? = null,
    val ticketTitle: String? = null,
    val eventTime: String? = null,
    val zone: String? = null,
    val quantity: Any? = null,
    val depositTotal: Any? = null,
    val budgetMax: Any? = null,
    val remark: String? = null,
    val orderId: Any? = null,
    val balanceDue: Any? = null,
    val balanceDueDeadline: String? = null,
    val preferencesJson: Map<String, Any?>? = null,
)
