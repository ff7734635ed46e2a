/*
 * Carries a match's ticket options; every field is nullable and defaults to null, so a missing key
 * stays null.
 */
package com.syromex.buyer.data.remote

data class MatchTicketOptionsDto(
    val ticket: MatchTicketDto? = null,
    val eventTimes: List<String>? = null,
    val zones: List<String>? = null,
    val priceOptions: List<Any>? = null,
    val zonesWithReference: List<MatchZoneRefDto>? = null,
    val priceRanges: List<MatchPriceRangeDto>? = null,
    val marketPrice: MatchMarketPriceDto? = null
)
