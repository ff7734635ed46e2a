/*
 * Holds the URLs, event time and title passed to open a ticket list.
 */
package com.syromex.buyer.ui.price

data class TicketListArgs(
    val ticketUrl: String,
    val sessionBuyUrl: String,
    val sessionEventTime: String,
    val title: String,
    val pageUrl: String
)
