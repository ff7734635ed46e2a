/*
 * Address update body in which every field defaults to null, so named arguments can set any
 * subset. isDefault is an Int, not a Boolean.
 */
package com.syromex.buyer.data.remote

data class UpdateAddressRequest(
    val receiverName: String? = null,
    val receiverPhone: String? = null,
    val detailAddress: String? = null,
    val country: String? = null,
    val countryCode: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val postalCode: String? = null,
    val isDefault: Int? = null,
)
