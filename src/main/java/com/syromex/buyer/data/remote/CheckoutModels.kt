package com.syromex.buyer.data.remote

// ── Orders ─────────────────────────────────────────────────────────────

data class LogisticsEventDto(
    val content: String? = null,
    val occurredOn: String? = null,
)

/**
 * Both the list and its entries are nullable.
 */
data class CancelOrderRequest(
    val remark: String? = null,
    val images: List<String?>? = null,
)

// ── Payments ───────────────────────────────────────────────────────────

/** Renders an id that may arrive as a number or a string; null becomes "". */
internal fun anyId(value: Any?): String = when (value) {
    is Number -> value.toLong().toString()
    is String -> value
    else -> value?.toString().orEmpty()
}

/** Picks the first candidate that is non-empty after trimming, or "". */
internal fun firstNonBlank(vararg values: String?): String =
    values.firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotEmpty) }.orEmpty()
