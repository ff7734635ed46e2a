/*
 * Holds a checkout price breakdown. Every field is nullable and defaults to null, so the object
 * can be built with any field absent.
 */
package com.syromex.buyer.data.remote

/**
 * Fields run from unit price and quantity through promotion, fees and VIP discount to the total;
 * the class computes none of these values.
 */
data class CheckoutPricingDto(
    val currency: String? = null,
    val unitPrice: Double? = null,
    val quantity: Int? = null,
    val ticketSubtotal: Double? = null,
    val promotionCodeId: Any? = null,
    val promotionCode: String? = null,
    val promotionDiscountType: String? = null,
    val promotionDiscountValue: Double? = null,
    val promotionDiscountAmount: Double? = null,
    val discountedTicketSubtotal: Double? = null,
    val serviceFee: Double? = null,
    val shippingFee: Double? = null,
    val shippingApplicable: Boolean? = null,
    val subtotalBeforeVip: Double? = null,
    val vipDiscountPercent: Double? = null,
    val vipDiscountAmount: Double? = null,
    val total: Double? = null,
)
