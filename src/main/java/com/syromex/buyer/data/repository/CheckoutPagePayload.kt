package com.syromex.buyer.data.repository

import com.syromex.buyer.data.remote.BuyerAddressDto
import com.syromex.buyer.data.remote.CheckoutPricingDto
import com.syromex.buyer.data.remote.PopupTicketDto
import com.syromex.buyer.data.remote.TicketInventoryDto

/** 結帳頁載入結果：票券、庫存、報價與買家 VIP 等。 */
data class CheckoutPagePayload(
    val ticket: PopupTicketDto,
    val inventory: TicketInventoryDto,
    val pricing: CheckoutPricingDto?,
    val addresses: List<BuyerAddressDto>,
    val isVip: Boolean,
)
