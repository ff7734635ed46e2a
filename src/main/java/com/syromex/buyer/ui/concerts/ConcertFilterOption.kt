package com.syromex.buyer.ui.concerts

/**
 * One filter chip: value is what the view model stores and sends, label is what the chip shows.
 */
data class ConcertFilterOption(
    val value: String,
    val label: String,
)
