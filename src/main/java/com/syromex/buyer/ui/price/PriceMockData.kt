package com.syromex.buyer.ui.price

/**
 * Fixed sample values. Nothing here comes from the repository.
 */
object PriceMockData {

    const val selectedShow = "譚詠麟 香港演唱會"
    const val selectedDate = "2026-09-18"

    val quotes = listOf(
        PriceQuote(price = "HK$1,280", seatType = "2連位", extra = "HK$1,880"),
        PriceQuote(price = "HK$980", seatType = "2連位", extra = "HK$1,420"),
        PriceQuote(price = "HK$680", seatType = "單張", extra = "HK$990"),
    )
}
