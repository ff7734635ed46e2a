/*
 * A zone's price tier with untyped minimum and maximum budgets, all nullable.
 */
package com.syromex.buyer.data.remote

data class MatchPriceRangeDto(
    val zoneName: String? = null,
    val priceTier: String? = null,
    val minBudget: Any? = null,
    val maxBudget: Any? = null,
)
