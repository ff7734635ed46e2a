/*
 * Holds the immutable state of the checkout screen, plus read-only properties derived from the
 * loaded ticket, inventory, addresses and event time. The delivery rules all come from
 * BuyerDeliveryMethod: effectiveDeliveryMethod is resolved first, then passed on with the ticket
 * type and the VIP membership flag to decide the shipping and address requirements. These are
 * getters, so they are worked out again on each read and stay in step with every copy() of the
 * state.
 */
package com.syromex.buyer.ui.checkout

import com.syromex.buyer.data.remote.BuyerAddressDto
import com.syromex.buyer.data.remote.CheckoutPayMethod
import com.syromex.buyer.data.remote.CheckoutPayMethods
import com.syromex.buyer.data.remote.CheckoutPricingDto
import com.syromex.buyer.data.remote.PopupTicketDto
import com.syromex.buyer.data.remote.TicketInventoryDto
import com.syromex.buyer.data.repository.BuyerDeliveryMethod
import com.syromex.buyer.data.repository.PayLaunchPayload
import com.syromex.buyer.data.repository.TicketInventoryDisplay

/**
 * The defaults describe a screen that is still loading: isLoading is true, nothing is fetched yet,
 * quantity is 1 and the pay method is CheckoutPayMethods.DEFAULT.
 */
data class CheckoutUiState(
    val isLoading: Boolean = true,
    val ticket: PopupTicketDto? = null,
    val inventory: TicketInventoryDto? = null,
    val pricing: CheckoutPricingDto? = null,
    val addresses: List<BuyerAddressDto> = emptyList(),
    val selectedAddressId: String = "",
    val selectedPayMethod: String = CheckoutPayMethods.DEFAULT,
    val quantity: Int = 1,
    val eventTime: String = "",
    val isVip: Boolean = false,
    val promoInput: String = "",
    val appliedPromo: String = "",
    val applyingPromo: Boolean = false,
    val submitting: Boolean = false,
    val eventExpanded: Boolean = false,
    val errorMessage: String? = null,
    val toastMessage: String? = null,
    val pendingPay: PayLaunchPayload? = null,
    val payWebUrl: String? = null,
    val payWebWechatUa: Boolean = false,
    val needRelogin: Boolean = false,
) {
    val isVipMembershipTicket: Boolean
        get() = BuyerDeliveryMethod.isVipMembershipTicket(ticket?.idText)

    /**
     * When inventory is null, resolve gets a null method together with eventTime;
     * needsShippingSection and needsPhysicalAddress both build on this result.
     */
    val effectiveDeliveryMethod: String
        get() = BuyerDeliveryMethod.resolve(inventory?.deliveryMethod, eventTime)

    val effectiveDeliveryMethodDisplay: String
        get() = BuyerDeliveryMethod.displayLabel(effectiveDeliveryMethod)

    val needsShippingSection: Boolean
        get() = BuyerDeliveryMethod.needsShippingSection(
            effectiveDeliveryMethod,
            inventory?.ticketType,
            isVipMembershipTicket,
        )

    val isElectronicTicket: Boolean
        get() = BuyerDeliveryMethod.isElectronicTicket(inventory?.ticketType)

    val needsPhysicalAddress: Boolean
        get() = BuyerDeliveryMethod.needsPhysicalShippingAddress(
            effectiveDeliveryMethod,
            inventory?.ticketType,
            isVipMembershipTicket,
        )

    /**
     * Finds the first address whose idText equals selectedAddressId, and gives null when none
     * matches.
     */
    val selectedAddress: BuyerAddressDto?
        get() = addresses.find { it.idText == selectedAddressId }

    /**
     * Gives null when selectedPayMethod matches no entry known to CheckoutPayMethods.
     */
    val selectedPayMethodItem: CheckoutPayMethod?
        get() = CheckoutPayMethods.find(selectedPayMethod)

    val unitPriceLabel: String
        get() = TicketInventoryDisplay.moneyHkd(inventory?.priceAmount)
}
