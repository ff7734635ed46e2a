/*
 * Reads numbers or strings such as "1,234.5" as Double, falling back to 0.0, and prints them as
 * "HK$ 1234.50".
 */
package com.syromex.buyer.data.remote

object ProfileMoney {
  fun amount(value: Any?): Double = when (value) {
    is Number -> value.toDouble()
    is String -> value.replace(",", "").toDoubleOrNull() ?: 0.0
    else -> 0.0
  }

  fun formatHkd(value: Any?): String = "HK$ %.2f".format(amount(value))
}
