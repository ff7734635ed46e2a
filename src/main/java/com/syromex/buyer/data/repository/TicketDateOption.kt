package com.syromex.buyer.data.repository

data class TicketDateOption(
    val value: String,
    val label: String,
)
