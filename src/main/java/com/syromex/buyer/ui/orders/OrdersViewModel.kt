package com.syromex.buyer.ui.orders

import com.syromex.buyer.data.remote.BuyerOrderDto

private fun defaultResalePrice(order: BuyerOrderDto): String {
    val price = when (val raw = order.seatPrice) {
        is Number -> raw.toDouble()
        is String -> raw.replace(",", "").toDoubleOrNull() ?: 0.0
        else -> 0.0
    }
    // Non-positive or unparseable prices fall back to 1; "1,250" parses as 1250.
    return "%.2f".format(if (price > 0.0) price else 1.0)
}
