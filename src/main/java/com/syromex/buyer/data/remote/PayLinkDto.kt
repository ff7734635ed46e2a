/*
 * Holds a payment link response whose URL can arrive under several different field names.
 */
package com.syromex.buyer.data.remote

import com.google.gson.annotations.SerializedName

data class PayLinkDto(
    val payUrl: String? = null,
    @SerializedName("payURL") val payUrlAlt: String? = null,
    val redirectUrl: String? = null,
    val paymentUrl: String? = null,
    val schemeUrl: String? = null,
    val applinkUrl: String? = null,
    val appLinkUrl: String? = null,
) {
    /**
     * Recomputed on every read, passing candidates with payUrl first and appLinkUrl last.
     */
    val resolvedUrl: String
        get() = firstNonBlank(payUrl, payUrlAlt, redirectUrl, paymentUrl, schemeUrl, applinkUrl, appLinkUrl)

    /**
     * Considers only the scheme and app-link fields, in that order.
     */
    val resolvedSchemeUrl: String
        get() = firstNonBlank(schemeUrl, applinkUrl, appLinkUrl)
}
