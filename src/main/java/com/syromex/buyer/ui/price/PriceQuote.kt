/*
 * Groups the three strings of one price quote into a value.
 */
package com.syromex.buyer.ui.price

data class PriceQuote(
    val faceValue: String,
    val quantityLabel: String,
    val sellingPrice: String
)
