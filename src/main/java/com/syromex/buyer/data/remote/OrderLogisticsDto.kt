/*
 * Shipment tracking for an order: carrier, number, status and trace list, all nullable with null
 * defaults.
 */
package com.syromex.buyer.data.remote

data class OrderLogisticsDto(
    val available: Boolean? = null,
    val message: String? = null,
    val expressCompany: String? = null,
    val trackingNumber: String? = null,
    val statusText: String? = null,
    val traces: List<LogisticsTraceDto>? = null
)
