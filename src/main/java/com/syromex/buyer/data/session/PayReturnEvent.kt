/*
 * One payment-return event: optional ids and method, plus the page to show.
 */
package com.syromex.buyer.data.session

data class PayReturnEvent(
    val orderId: String? = null,
    val paypalToken: String? = null,
    val payMethod: String? = null,
    val target: PayReturnTarget = PayReturnTarget.RESULT,
)
