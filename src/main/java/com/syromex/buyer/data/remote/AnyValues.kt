package com.syromex.buyer.data.remote

/** Reads ids, amounts and counts that Gson may hand over as Double, Int or String. */
object AnyValues {
    /** Null becomes ""; 42.0 becomes "42". */
    fun idText(value: Any?): String = anyId(value).trim()

    /** Commas are stripped; null, other types and unparsable strings give null. */
    fun money(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.replace(",", "").trim().toDoubleOrNull()
        else -> null
    }

    fun moneyOrZero(value: Any?): Double = money(value) ?: 0.0

    /** Null and unparsable values give 0. */
    fun intValue(value: Any?): Int = money(value)?.toInt() ?: 0
}
