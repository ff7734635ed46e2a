/*
 * Holds untyped market price figures and exposes min, avg and max as money amounts.
 */
package com.syromex.buyer.data.remote

data class MatchMarketPriceDto(
    val min: Any? = null,
    val avg: Any? = null,
    val max: Any? = null,
    val count: Any? = null,
) {
    val minAmount: Double? get() = AnyValues.money(min)
    val avgAmount: Double? get() = AnyValues.money(avg)
    val maxAmount: Double? get() = AnyValues.money(max)
}
