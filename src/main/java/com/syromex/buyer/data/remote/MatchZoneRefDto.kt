/*
 * Describes one zone row whose budget bounds arrive as untyped values and are read through derived
 * getters.
 */
package com.syromex.buyer.data.remote

/** Zone row with budget floor/ceiling. */
data class MatchZoneRefDto(
    val name: String? = null,
    val minBudget: Any? = null,
    val maxBudget: Any? = null,
    val referenceLabel: String? = null
) {
    /**
     * Null name becomes an empty string; otherwise the name is trimmed.
     */
    val displayName: String get() = name?.trim().orEmpty()
    /**
     * Recomputed on every access through AnyValues.money, as is ceiling.
     */
    val floor: Double? get() = AnyValues.money(minBudget)
    val ceiling: Double? get() = AnyValues.money(maxBudget)
}
