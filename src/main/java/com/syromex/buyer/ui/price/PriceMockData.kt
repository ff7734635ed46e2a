/*
 * Holds fixed sample values for the price screen: a show name, a date and three quotes whose
 * prices are preformatted text.
 */
package com.syromex.buyer.ui.price

object PriceMockData {

    const val selectedShow = "譚詠麟 香港演唱會"
    const val selectedDate = "2026-09-18"

    val quotes = listOf(
        PriceQuote(faceValue = "HK$1,280", quantityLabel = "2連位", sellingPrice = "HK$1,880"),
        PriceQuote(faceValue = "HK$980", quantityLabel = "2連位", sellingPrice = "HK$1,420"),
        PriceQuote(faceValue = "HK$680", quantityLabel = "單張", sellingPrice = "HK$990"),
    )
}
