/*
 * Holds a fixed list of checkout pay methods and looks one up by its value code, with DEFAULT
 * naming the preselected code.
 */
package com.syromex.buyer.data.remote

object CheckoutPayMethods {
    /** Pay method selected by default. */
    const val DEFAULT = "ALIPAY_CN"

    val all: List<CheckoutPayMethod> = listOf(
        CheckoutPayMethod("ALIPAY_CN", "Alipay (CN)", "/images/buyer/alipay.png"),
        CheckoutPayMethod("ALIPAY_HK", "Alipay (HK)", "/images/buyer/alipayHK.png"),
        CheckoutPayMethod("WECHAT_SUNRATE", "WeChat Pay", "/images/buyer/wechat.png"),
        CheckoutPayMethod("PAYPAL", "PayPal", "/images/buyer/Paypal.png"),
        CheckoutPayMethod("CARD_VISA", "Visa", "/images/buyer/visa_.png"),
        CheckoutPayMethod("CARD_MASTERCARD", "Mastercard", "/images/buyer/MasterCard.png"),
    )

    /**
     * Matches value exactly and case-sensitively, so a null or unknown code yields null rather
     * than falling back to DEFAULT.
     */
    fun find(value: String?): CheckoutPayMethod? = all.firstOrNull { it.value == value }
}
