package com.syromex.buyer.data.remote

/** 物流信息。 */
data class BuyerOrderShipmentDto(val trackingNumber: String? = null, val expressCompany: String? = null)
