/*
 * Holds the create-demand response and resolves the new demand's id from whichever field the
 * server filled.
 */
package com.syromex.buyer.data.remote

/** 创建求购响应：id 或 demandId + demand 对象 */
data class SmCreateDemandResultDto(
    val id: Any? = null,
    val demandId: Any? = null,
    val status: String? = null,
    val demand: SmDemandDto? = null,
    val ticket: MatchTicketDto? = null,
    val matchHint: MatchHintDto? = null,
    val budgetWarning: String? = null,
) {
    /**
     * Tries the nested demand id, then demandId, then id; each blank idText result falls through
     * to the next.
     */
    val createdId: String
        get() = AnyValues.idText(demand?.id).ifBlank {
            AnyValues.idText(demandId).ifBlank { AnyValues.idText(id) }
        }
}
