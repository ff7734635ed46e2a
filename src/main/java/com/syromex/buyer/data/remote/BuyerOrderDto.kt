/*
 * One buyer order with loosely typed fields: id, amounts, quantity and the proof flag are Any? so
 * number or text fit, and nested ticket, seat and shipment may be absent.
 */
package com.syromex.buyer.data.remote

data class BuyerOrderDto(
    val id: Any? = null,
    val orderNo: String? = null,
    val title: String? = null,
    val seatName: String? = null,
    val seatPrice: Any? = null,
    val quantity: Any? = null,
    val totalPrice: Any? = null,
    val refundedAmount: Any? = null,
    val netPaidAmount: Any? = null,
    val status: String? = null,
    val payMethod: String? = null,
    val createdAt: String? = null,
    val paidAt: String? = null,
    val deliveryMethod: String? = null,
    val ticketType: String? = null,
    val hasPendingProof: Any? = null,
    val ticket: BuyerOrderTicketDto? = null,
    val seatCategory: BuyerOrderSeatDto? = null,
    val shipment: BuyerOrderShipmentDto? = null,
    val canResell: Boolean? = null,
    val resaleStatus: String? = null
) {
    /**
     * Turns the loosely typed id into nullable text through anyId.
     */
    val idText: String? get() = anyId(id)
    /**
     * Reads the flag leniently: 2 gives true, 0.5 truncates to 0 and gives false, "1" or "TRUE"
     * give true, while "yes", null and other types give false.
     */
    val pendingProof: Boolean
        get() = when (hasPendingProof) {
            is Boolean -> hasPendingProof
            is Number -> hasPendingProof.toInt() != 0
            is String -> hasPendingProof == "1" || hasPendingProof.equals("true", true)
            else -> false
        }
}
