/*
 * Holds a nullable id of any type and an optional order number.
 */
package com.syromex.buyer.data.remote

data class CreatedOrderDto(
    val id: Any? = null,
    val orderNo: String? = null,
) {
    /**
     * The getter calls anyId on every access instead of storing a result.
     */
    val idText: String get() = anyId(id)
}
