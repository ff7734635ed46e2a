/*
 * Request body for creating an address. Country and country code default to Hong Kong values, and
 * isDefault is an Int that starts at 0.
 */
package com.syromex.buyer.data.remote

data class CreateAddressRequest(
    val receiverName: String,
    val receiverPhone: String,
    val detailAddress: String,
    val country: String? = "中國香港",
    val countryCode: String? = "852",
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val postalCode: String? = null,
    val isDefault: Int = 0,
)
