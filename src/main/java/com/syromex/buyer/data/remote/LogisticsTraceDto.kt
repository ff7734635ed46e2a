/*
 * One logistics trace entry; all four fields are optional, defaulting to null.
 */
package com.syromex.buyer.data.remote

data class LogisticsTraceDto(
    val time: String? = null,
    val description: String? = null,
    val location: String? = null,
    val stage: String? = null,
)
